/*
 * A Swing label that draws its text as an HTML anchor and acts like a hyperlink. A click on a link
 * starting with "action:" passes the rest of the link to the registered listeners. Any other link
 * is opened through WebLink, with the shared extra request parameters added to http and https
 * links. Hovering shows a hand cursor and an optional tooltip and underlines the font, and leaving
 * restores the font saved on entry. The anchor colour comes from a static provider, read when each
 * label is created.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.text.StringEscapeUtils;

public final class JHyperLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/**
	 * Extra request parameters, used as request parameters when opening links
	 */
	public static Map<String, String> EXTRA_REQUEST_PARAMETER = null;

	/**
	 * A copy-on-write list, so listeners can be added or removed while a click is iterating over
	 * it.
	 */
	private final List<HyperLabelActionListener> labelActionListeners = new CopyOnWriteArrayList<>();

	volatile private String link;
	volatile private boolean showLinkAsHint;

	public JHyperLabel() {
		// The null link becomes the default address in setLink.
		this("", (String) null);
	}
	
	/**
	 * Link must be executed action
	 * 
	 * @param listener
	 */
	public JHyperLabel(String text, HyperLabelActionListener listener) {
		// The placeholder "action:" link sends clicks to the listeners, which receive "..." as the
		// action.
		this(text, "action:...");
		this.labelActionListeners.add(listener);
    }
	
	public void addHyperlabelActionListener(HyperLabelActionListener l) {
		this.labelActionListeners.add(l);
	}
	
	public void removeHyperlabelActionListener(HyperLabelActionListener l) {
		this.labelActionListeners.remove(l);
	}
	
	public void setShowLinkAsHint(boolean flag) {
		this.showLinkAsHint = flag;
		// This only sets the tooltip. It is cleared when the mouse enters with the flag off or no
		// link.
		if (showLinkAsHint && link != null) {
			this.setToolTipText(link);
		}
	}
	
	public boolean isShowLinkAsHint() {
		return showLinkAsHint;
	}
	
	public JHyperLabel(final String text, final String link) {
		super(createLink(text));
		
		setLink(link);
		
		this.addMouseListener(new MouseAdapter() {
			private volatile Font oldFont;

			@Override
			public void mouseClicked(MouseEvent e) {
				processClick(e);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				JHyperLabel compo = (JHyperLabel) e.getComponent();
				e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if (compo.showLinkAsHint && compo.link != null) {
					compo.setToolTipText(compo.link);
				} else {
					compo.setToolTipText(null);
				}
				// The font is saved before underlining so that mouseExited can restore it. The
				// underlined font is applied later on the event dispatch thread.
				oldFont = compo.getFont();
				Font f = oldFont;
			 	
			 	Map<TextAttribute, Integer> attributes = new HashMap<TextAttribute, Integer>();
			 	attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			 	SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						compo.setFont(f.deriveFont(attributes));
						compo.repaint();
					}
				});
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				Component compo = e.getComponent();
				// This is null if the mouse exits without a recorded entry, and then nothing is
				// restored.
				final Font f = oldFont;
				
				if(f != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							compo.setFont(f);
							compo.repaint();
						}
					});
				}
			}

		});
	}
	
	@NotNull
	private static String createLink(String text) {
		// The text is HTML-escaped, so a label text like "a<b" is shown literally instead of being
		// parsed as markup.
		return "<html><a " + getStyle() + " href=\"#\">" + StringEscapeUtils.escapeHtml4(text) + "</a></html>";
	}
	
	private static String getStyle() {
		return String.format("style=\"%s\"", getColorStyle());
	}

	static String getColorStyle() {
		// Without a provider the style attribute is empty and the anchor keeps its default colour.
		if (defaultColourProvider == null)
			return "";
		Color color = defaultColourProvider.get();
		// For example, Color(255, 128, 0) becomes "#ff8000".
		String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		return String.format("color:%s", hex);
	}

	private String prepareLink(final String link) {
		final Map<String, String> requestParameters = EXTRA_REQUEST_PARAMETER;
		// Links are returned unchanged when there are no parameters. Only http and https links get
		// them appended.
		if (link == null || requestParameters == null || requestParameters.isEmpty()) {
			return link;
		}
		
		if (link.startsWith("http:") || link.startsWith("https:")) {
			return WebLink.addParametersToLink(link, requestParameters);
		}
		
		return link;
	}

	private void processClick(MouseEvent e) {
		if (link != null && link.startsWith("action:")) {
			// 7 is the length of "action:", so "action:renew" passes "renew" to each listener.
			String action = link.substring(7);
			for (HyperLabelActionListener l : this.labelActionListeners) {
				l.hyperlabelClicked(action);
			}
		} else {
			final String preparedLink = prepareLink(link);
			WebLink.browseAsync(preparedLink);
		}
	}

	public void setLink(String link) {
		// A null link is replaced by a fixed default web address, so link is never null after
		// this.
		this.link = link == null ? "https://www.vendor.example" : link;
	}

	public String getLink() {
		return link;
	}
	
	public static interface HyperLabelActionListener {
		public void hyperlabelClicked(String action);
	}

	/**
	 * Static and shared by all labels. Only labels created after it is set use its colour.
	 */
	private static DefaultColourProvider defaultColourProvider;
	public static void setDefaultColourProvider(DefaultColourProvider colourProvider) { defaultColourProvider = colourProvider; }
	public interface DefaultColourProvider { Color get(); }
}
