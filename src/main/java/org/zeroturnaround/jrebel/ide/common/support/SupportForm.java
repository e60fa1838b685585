/*
 * Builds the Swing panel for writing a support ticket: a description area, a list of log files to
 * attach, and a message panel for the log-level hint and validation errors. The constructor first
 * lays out the widgets. It then pulls the log files, stored comment, length cap and log levels
 * from a SupportFormInfoProvider. The hosting window calls canSend to validate and getData to
 * collect the trimmed comment, the license email and the chosen logs. A click on the
 * advanced-settings link goes through onLinkActivated, which saves the comment and has the
 * FormValueChangeListener close the window and open advanced settings.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.ArrayUtils;
import org.zeroturnaround.bundled.org.apache.commons.text.StringEscapeUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class SupportForm extends JPanel implements JHtmlLabel.LinkListener {

  private static final long serialVersionUID = 8134892044199278205L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportForm.class);

  private final SupportFormInfoProvider infoProvider;
  private final FormValueChangeListener listener;

  /**
   * A single callback that showError runs after each message update so the host can resize; each
   * call to addResizeListenerForErrorShow replaces the previous one.
   */
  private Runnable errorShowListener;

  private enum Error {
    MISSING_EMAIL, ERROR_EMAIL, NO_TEXT
  }

  /**
   * Files that getData attaches while the checkbox is ticked. It starts as a copy of the
   * provider's array, and ArrayUtils.add gives a new, longer array each time the user adds a log.
   */
  private File[] logFiles;
  /**
   * Set only by canSend and never set back to null, so after one NO_TEXT error every non-empty key
   * release calls resetError again.
   */
  private Error lastError;

  public SupportForm(@NotNull SupportFormInfoProvider provider, @NotNull FormValueChangeListener listener) {
    // Must run before anything else here, because every later step uses the widgets it creates.
    initComponents();

    labelInfo.addLinkListener(this);
    labelError.addLinkListener(this);

    this.listener = listener;
    infoProvider = provider;

    // Cloned so that appending user-chosen files never writes into the provider's array.
    logFiles = infoProvider.getLogFiles().clone();

    setupInputFields();
    setupLogArea();
    // lastError is still null at this point, so this call leaves the messages unchanged.
    onCommentTextChange();
    setupInfoText();
  }

  public void addResizeListenerForErrorShow(Runnable runnable) {
    this.errorShowListener = runnable;
  }

  private void setupInfoText() {
    String linkPart = "";
    // The link to advanced settings is offered only while the configured IDE log level is not
    // TRACE.
    if (!LogLevel.TRACE.equals(JRebelConfiguration.getDefault().logLevel().getValueOrDefault())) {
      linkPart = "Consider <a href=\"#openAdvanced\">enabling trace level log</a> to provide our engineers with more data. Reproduce the issue to generate new logs.";
    }
    // The agent level is compared case-insensitively. For example, an agent at "info" with the
    // configuration already at TRACE gets the sentence without the link.
    if (!infoProvider.getCurrentJRebelLogLevel().equalsIgnoreCase("trace")) {
      String text = String.format("JRebel agent log level is currently set to <b>%s</b>. %s", infoProvider.getCurrentJRebelLogLevel(), linkPart);
      showInfo(text, infoProvider.getTooltipHowToChangeLogLevel(), true);
    } else {
      // At trace level the message area is hidden and reset to its placeholder.
      showInfo(null, null, false);
    }
  }

  /**
   * Adds a clickable entry for a log the user picks later, built like the fixed labels in
   * setupLogArea. The name is HTML-escaped so characters such as < or & in it don't break the
   * label markup.
   */
  private void addLogFileElement(File theFile) {
    final JHtmlLabel newLog = new JHtmlLabel();
    newLog.setText("<a href=\"\">" + StringEscapeUtils.escapeHtml3(theFile.getName()) + "</a> (" + infoProvider.getHumanReadableSize(theFile) + ")");
    newLog.setToolTipText(theFile.getAbsolutePath());
    newLog.setCursor(new Cursor(Cursor.HAND_CURSOR));
    newLog.setHorizontalTextPosition(SwingConstants.LEFT);
    newLog.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Opening is skipped silently when the desktop or its OPEN action is unavailable; a
        // failure to open is logged, not thrown.
        if (Desktop.isDesktopSupported()) {
          Desktop desk = Desktop.getDesktop();
          if (desk.isSupported(Desktop.Action.OPEN)) {
            try {
              desk.open(theFile);
            } catch (Exception ex) {
              log.error("Can't open file " + theFile, ex);
            }
          }
        }
      }
    });
    panelLogFiles.add(newLog);

    // Revalidating makes the BoxLayout lay out the new child so it shows in the list.
    panelLogFiles.revalidate();
  }

  private void setupLogArea() {
    // Both message panels start hidden; setupInfoText later decides whether the log-level hint is
    // shown.
    panelInfo.setVisible(false);
    panelError.setVisible(false);

    // Only three fixed labels exist for the logs found at start.
    JLabel[] labels = {labelLog1, labelLog2, labelLog3};

    // With no logs found the checkbox is unticked and disabled; otherwise it starts ticked.
    checkBoxAddLogs.setSelected(logFiles.length != 0);
    checkBoxAddLogs.setEnabled(logFiles.length != 0);

    if (logFiles.length == 0) {
      for (JLabel l : labels) {
        l.setVisible(false);
      }
    } else {
      int i;
      // Fills one label per log. With two logs, for example, labels 1 and 2 get text and the
      // second loop leaves i at 2 and hides label 3.
      for (i = 0; i < logFiles.length; i++) {
        final File theFile = logFiles[i];
        labels[i].setText("<a href=\"\">" + StringEscapeUtils.escapeHtml3(theFile.getName())
          + "</a> (" + infoProvider.getHumanReadableSize(theFile) + ")");
        labels[i].setToolTipText(theFile.getAbsolutePath());
        labels[i].addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (Desktop.isDesktopSupported()) {
              Desktop desk = Desktop.getDesktop();
              if (desk.isSupported(Desktop.Action.OPEN)) {
                try {
                  desk.open(theFile);
                } catch (Exception ex) {
                  log.error("Can't open file " + theFile, ex);
                }
              }
            }
          }
        });
      }
      for (; i < labels.length; i++) {
        labels[i].setVisible(false);
      }
    }
  }

  public void onLinkActivated(@NotNull JHtmlLabel source, @NotNull String link) {
    // Only the advanced-settings link acts; any other link is ignored.
    if ("#openAdvanced".equals(link)) {
      // Saved before closing so a later form restores it: setupInputFields loads the editor from
      // getCommentText, which reads this stored value.
      SupportFormInfoProvider.storeComment(editorComment.getText());

      listener.closeWindowWithCancel();
      listener.openAdvancedSettings();
    }
  }

  /**
   * Shares updateMessages with showError, so the info text appears in labelError and panelError.
   * Unlike showError, it does not run the resize callback.
   */
  private void showInfo(@Nullable final String text, @Nullable final String toolTip, final boolean showPanel) {
    SwingUtils.safeSwingOperation(() -> updateMessages(text, toolTip, showPanel));
  }

  private void updateMessages(@Nullable final String text, @Nullable final String toolTip, final boolean showPanel) {
    // A null text always hides the panel and restores the placeholder, whatever showPanel says.
    if (text == null) {
      panelError.setVisible(false);
      labelError.setText("...");
      labelError.setToolTipText(null);
    } else {
      labelError.setText(text);
      labelError.setToolTipText(toolTip);
      panelError.setVisible(showPanel);
    }
  }

  private void showError(@Nullable final String text, @Nullable final String toolTip, final boolean showPanel) {
    SwingUtils.safeSwingOperation(() -> {
      updateMessages(text, toolTip, showPanel);
      // The callback runs after the visibility change, so it sees the panel's new state.
      if (errorShowListener != null) {
        errorShowListener.run();
      }
    });
  }

  /**
   * Document that caps the total length at limit characters. An insert, including a paste, that
   * would pass the cap is dropped whole rather than cut. For example, with limit 10 and 8
   * characters present, "ab" is accepted and "abc" is rejected. Removals are not checked.
   */
  private static class JTextFieldLimit extends PlainDocument {

    private static final long serialVersionUID = 5369268935407208103L;
    private final int limit;

    JTextFieldLimit(int limit) {
      super();
      this.limit = limit;
    }

    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
      // A null insert is ignored rather than passed on.
      if (str == null) return;

      if ((getLength() + str.length()) <= limit) {
        super.insertString(offset, str, attr);
      }
    }
  }

  private void setupInputFields() {
    // The capped document is installed before setText, so a stored comment longer than the cap is
    // rejected whole and the editor starts empty.
    editorComment.setDocument(new JTextFieldLimit(infoProvider.getMaxCommentLength()));
    editorComment.setText(infoProvider.getCommentText());

    // Only key releases re-check the text for clearing the missing-description error.
    editorComment.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        onCommentTextChange();
      }
    });
    // Clearing the area's own traversal key sets makes it inherit the defaults, so Tab and
    // Shift+Tab move focus instead of being typed into the text.
    editorComment.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
    editorComment.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
  }

  private void resetError() {
    showError(null, null, false);
  }

  private void onCommentTextChange() {
    // Clears the error only when the last error was the missing description and the trimmed text
    // is now non-empty.
    if (lastError == Error.NO_TEXT && !editorComment.getText().trim().isEmpty()) {
      resetError();
    }
  }

  public SupportFormData getData() {
    // Logs are attached only while the checkbox is ticked; otherwise an empty array is sent, never
    // null.
    return new SupportFormData(editorComment.getText().trim(),
        infoProvider.getEmail(),
        checkBoxAddLogs.isSelected() ? logFiles : new File[0]
    );
  }

  public boolean canSend() {
    // A description is the only requirement. Whitespace-only text such as "   " trims to empty,
    // shows the error and records NO_TEXT, so that typing later clears it.
    if (editorComment.getText().trim().isEmpty()) {
      showError("Please describe your issue.", "You can't make a ticket without description", true);
      lastError = Error.NO_TEXT;
      return false;
    }

    return true;
  }

  public void triggerInvalidOkPressed() {
    // Only changes visibility; the message text stays whatever was last set.
    panelError.setVisible(true);
  }

  /**
   * Implemented by the window hosting the form; onLinkActivated calls closeWindowWithCancel before
   * openAdvancedSettings.
   */
  public interface FormValueChangeListener {
    void closeWindowWithCancel();

    void openAdvancedSettings();
  }

  private JButton buttonAddOtherLogs;
  private JCheckBox checkBoxAddLogs;
  private JTextArea editorComment;
  private Box.Filler filler1;
  private Box.Filler filler3;
  private Box.Filler filler4;
  private Box.Filler filler5;
  private JLabel labelComment;
  private JHtmlLabel labelError;
  private JHtmlLabel labelInfo;
  private JHtmlLabel labelLog1;
  private JHtmlLabel labelLog2;
  private JHtmlLabel labelLog3;
  private JLabel labelTitle;
  private JLabel labelTitleText;
  private JPanel panelError;
  private JPanel panelInfo;
  private JPanel panelLogFiles;
  private JScrollPane scrollPaneComment;
  private JScrollPane scrollPaneLogFiles;

  /**
   * Places widgets on a GridBag grid. Fillers in column 0, column 5 and row 0 give 16-pixel left,
   * right and top margins. Row 1 holds the title, row 2 the error panel, row 3 the intro text and
   * row 4 the info panel. The description label and editor share row 5, the checkbox and log list
   * row 8, and the add button row 9.
   */
  private void initComponents() {
    labelTitle = new JLabel();
    labelComment = new JLabel();
    checkBoxAddLogs = new JCheckBox();
    labelTitleText = new JLabel();
    scrollPaneComment = new JScrollPane();
    editorComment = new JTextArea();
    panelInfo = new JPanel();
    labelInfo = new JHtmlLabel();
    filler1 = new Box.Filler(new Dimension(16, 0), new Dimension(16, 0), new Dimension(16, 32767));
    filler3 = new Box.Filler(new Dimension(0, 16), new Dimension(0, 16), new Dimension(32767, 16));
    filler4 = new Box.Filler(new Dimension(16, 0), new Dimension(16, 0), new Dimension(16, 32767));
    panelError = new JPanel();
    labelError = new JHtmlLabel();
    filler5 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
    scrollPaneLogFiles = new JScrollPane();
    panelLogFiles = new JPanel();
    labelLog1 = new JHtmlLabel();
    labelLog2 = new JHtmlLabel();
    labelLog3 = new JHtmlLabel();
    buttonAddOtherLogs = new JButton();

    setPreferredSize(new Dimension(620, 520));
    setLayout(new GridBagLayout());

    // Keeps the current style, adds bold and grows the size by seven points.
    labelTitle.setFont(labelTitle.getFont().deriveFont(labelTitle.getFont().getStyle() | Font.BOLD, labelTitle.getFont().getSize() + 7));
    labelTitle.setText("Submit a Support Ticket");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 8, 0);
    add(labelTitle, gridBagConstraints);

    labelComment.setFont(labelComment.getFont());
    labelComment.setText("Description");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(16, 0, 0, 0);
    add(labelComment, gridBagConstraints);

    checkBoxAddLogs.setFont(checkBoxAddLogs.getFont());
    checkBoxAddLogs.setText("Add logs");
    checkBoxAddLogs.setToolTipText("");
    checkBoxAddLogs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        checkBoxAddLogsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 12, 0, 10);
    add(checkBoxAddLogs, gridBagConstraints);

    labelTitleText.setFont(labelTitleText.getFont());
    labelTitleText.setText("<html>Describe your problem for JRebel support. Provide details on what you were working on, how the issue occurred and what you expected to happen.</html>");
    labelTitleText.setToolTipText("");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 439;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(6, 0, 0, 0);
    add(labelTitleText, gridBagConstraints);

    scrollPaneComment.setMinimumSize(new Dimension(23, 110));
    scrollPaneComment.setPreferredSize(new Dimension(106, 110));

    editorComment.setColumns(20);
    editorComment.setLineWrap(true);
    editorComment.setRows(5);
    editorComment.setWrapStyleWord(true);
    scrollPaneComment.setViewportView(editorComment);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 386;
    gridBagConstraints.ipady = 110;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    // Only the comment editor has horizontal weight, so extra width goes to it.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(16, 0, 16, 0);
    add(scrollPaneComment, gridBagConstraints);

    panelInfo.setLayout(new BorderLayout());

    labelInfo.setIcon(new ImageIcon(getClass().getResource("/org/zeroturnaround/jrebel/ide/common/icons/jr_info_18x18.png"))); // NOI18N
    labelInfo.setText("...");
    labelInfo.setFont(labelInfo.getFont());
    labelInfo.setIconTextGap(7);
    panelInfo.add(labelInfo, BorderLayout.CENTER);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 310;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(12, 0, 5, 0);
    add(panelInfo, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    add(filler1, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    add(filler3, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 0;
    add(filler4, gridBagConstraints);

    panelError.setLayout(new BorderLayout());

    labelError.setForeground(new Color(255, 102, 102));
    labelError.setIcon(new ImageIcon(getClass().getResource("/org/zeroturnaround/jrebel/ide/common/icons/message-error18.png"))); // NOI18N
    labelError.setText("...");
    labelError.setFont(labelError.getFont());
    labelError.setIconTextGap(7);
    panelError.add(labelError, BorderLayout.CENTER);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(10, 0, 0, 0);
    add(panelError, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 9;
    // This filler takes all spare vertical space, keeping the other rows pinned to the top.
    gridBagConstraints.weighty = 1.0;
    add(filler5, gridBagConstraints);

    scrollPaneLogFiles.setMinimumSize(new Dimension(337, 100));

    panelLogFiles.setFont(panelLogFiles.getFont());
    panelLogFiles.setLayout(new BoxLayout(panelLogFiles, BoxLayout.Y_AXIS));

    labelLog1.setText("...");
    labelLog1.setCursor(new Cursor(Cursor.HAND_CURSOR));
    labelLog1.setHorizontalTextPosition(SwingConstants.LEFT);
    panelLogFiles.add(labelLog1);

    labelLog2.setText("...");
    labelLog2.setCursor(new Cursor(Cursor.HAND_CURSOR));
    labelLog2.setHorizontalTextPosition(SwingConstants.LEFT);
    panelLogFiles.add(labelLog2);

    labelLog3.setText("...");
    labelLog3.setCursor(new Cursor(Cursor.HAND_CURSOR));
    labelLog3.setHorizontalTextPosition(SwingConstants.LEFT);
    panelLogFiles.add(labelLog3);

    scrollPaneLogFiles.setViewportView(panelLogFiles);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 8;
    add(scrollPaneLogFiles, gridBagConstraints);

    buttonAddOtherLogs.setText("Add other logs...");
    buttonAddOtherLogs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonAddOtherLogsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(buttonAddOtherLogs, gridBagConstraints);
  }

  private void checkBoxAddLogsActionPerformed(ActionEvent evt) {
    // Adding more logs is allowed only while logs are to be attached.
    buttonAddOtherLogs.setEnabled(checkBoxAddLogs.isSelected());
  }

  private void buttonAddOtherLogsActionPerformed(ActionEvent evt) {
    JFileChooser chooser = new JFileChooser();
    chooser.setAcceptAllFileFilterUsed(true);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setFileHidingEnabled(false);

    // Directories pass the filter so the user can still navigate. Files match on a .log suffix in
    // any case; uppercasing with Locale.ENGLISH keeps the match independent of the default locale.
    chooser.addChoosableFileFilter(new FileFilter() {
      @Override
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        }
        return f.getName().toUpperCase(Locale.ENGLISH).endsWith(".LOG");
      }

      public String getDescription() {
        return "Log files (*.log)";
      }
    });

    int choosed = chooser.showOpenDialog(this);
    if (choosed == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();
      // Choosing a file already in the list does nothing; File equality compares the abstract
      // paths.
      if (ArrayUtils.contains(logFiles, selectedFile)) {
        return;
      }
      addLogFileElement(selectedFile);
      // Deferred so the scroll runs after the pending layout, when the scrollbar maximum already
      // includes the new entry.
      SwingUtilities.invokeLater(() -> {
        JScrollBar vertical = scrollPaneLogFiles.getVerticalScrollBar();
        vertical.setValue(vertical.getMaximum());
      });
      logFiles = ArrayUtils.add(logFiles, selectedFile);
      // The checkbox may have been disabled because no logs were found; a chosen file enables and
      // ticks it.
      checkBoxAddLogs.setEnabled(true);
      checkBoxAddLogs.setSelected(true);
    }
  }
}
