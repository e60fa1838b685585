package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * A label that renders HTML; a click on one of its {@code <a href>} links reaches its {@link LinkListener}s.
 */
public class JHtmlLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public interface LinkListener {
		void onLinkActivated(JHtmlLabel source, String link);
	}

	private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<LinkListener>();

	public JHtmlLabel() {
		this("");
	}

	public JHtmlLabel(String text) {
		super(text);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String link = getLinkAt(e.getX(), e.getY());
				if (link != null) {
					for (LinkListener l : linkListeners) {
						l.onLinkActivated(JHtmlLabel.this, link);
					}
				}
			}
		});
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.startsWith("<html>") ? text : "<html>" + text + "</html>");
	}

	public void addLinkListener(LinkListener listener) {
		linkListeners.add(listener);
	}

	/**
	 * @return the href of the link at the point, or null.
	 */
	public String getLinkAt(int x, int y) {
		View view = (View) getClientProperty(BasicHTML.propertyKey);
		if (view == null) {
			return null;
		}
		Insets insets = getInsets();
		Rectangle viewR = new Rectangle(insets.left, insets.top,
				getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
		Rectangle iconR = new Rectangle();
		Rectangle textR = new Rectangle();
		SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), getIcon(), getVerticalAlignment(),
				getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewR, iconR, textR,
				getIconTextGap());
		if (!textR.contains(x, y)) {
			return null;
		}
		int offset = view.viewToModel(x, y, textR, new Position.Bias[1]);
		Element element = ((HTMLDocument) view.getDocument()).getCharacterElement(offset);
		Object anchor = element.getAttributes().getAttribute(HTML.Tag.A);
		if (anchor instanceof AttributeSet) {
			Object href = ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF);
			return href == null ? null : href.toString();
		}
		return null;
	}
}
