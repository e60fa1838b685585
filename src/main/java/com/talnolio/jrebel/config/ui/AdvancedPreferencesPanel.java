/*
 * Builds a preferences page with three titled groups (agent jar choice with a custom jar path,
 * logging options, and debugger support), stacked by a FieldLayoutBuilder in the constructor.
 * onEntry copies the stored values into the controls: agent choice, jar path and debugger flag
 * come from the IDE preference object, and the log settings come from the default
 * JRebelConfiguration. onExit reads the controls back into those same two objects. The final
 * component fields are both the layout targets and the only holders of edited values between those
 * two calls. Radio-button listeners switch the path field and its browse button between usable and
 * locked, and each browse button opens a file chooser that writes the chosen file back into its
 * text field.
 */
package com.talnolio.jrebel.config.ui;

import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.preferences.AgentSelection;
import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

/**
 * Advanced preferences panel.
 */
@RegisteredByExtension("com.talnolio.jrebel")
final class AdvancedPreferencesPanel extends DefaultTraversablePanel {

  private static final long serialVersionUID = 1L;

  /**
   * Path to a custom agent jar; enableOrDisableInputs makes it editable only while the "Other"
   * radio button is selected.
   */
  private final JTextField jrebelJarPath = new JTextField(44);
  private final JButton jrebelJarBrowseButton = new JButton(getMsg("general.browse"));

  private final JCheckBox consoleLogBox = new JCheckBox(getMsg("ide.prefs.log.console"));
  private final JCheckBox performanceLogBox = new JCheckBox(getMsg("ide.prefs.log.performance"));
  /**
   * The combo model is filled once, at construction, from LogLevel.getPreferredOrder(); onEntry
   * only selects an item from it.
   */
  private final JComboBox comboLogLevel = new JComboBox(new DefaultComboBoxModel(LogLevel.getPreferredOrder().toArray()));

  /**
   * The labels of the first two radio buttons are replaced in onEntry with the version info of the
   * matching bundled jar; only the third keeps its fixed label.
   */
  private final JRadioButton griffinAgentSelection = new JRadioButton("JRebel Agent");
  private final JRadioButton legacyAgentSelection = new JRadioButton("Legacy Agent");
  private final JRadioButton otherAgentSelection = new JRadioButton("Other jrebel.jar");

  private final JTextField logFilePath = new JTextField(44);
  private final JButton logFileBrowseButton = new JButton(getMsg("general.browse"));
  
  private final JCheckBox enableDebuggerCheckbox = new JCheckBox(getMsg("ide.prefs.debugger.enable"));
  
  /**
   * Only builds the components; no stored values are shown until onEntry runs.
   */
  AdvancedPreferencesPanel() {
    layoutControls();
  }

  /**
   * The order of the add calls sets the top-to-bottom order of the groups, and the trailing
   * vertical spring takes the spare height so the groups stay packed at the top.
   */
  private void layoutControls() {
    FieldLayoutBuilder b = new FieldLayoutBuilder(this);
    addJrebelJarPathOptions(b);
    addLoggingOptions(b);
    addDebuggerOptions(b);
    b.addVerticalSpring();
  }
  
  private void addDebuggerOptions(FieldLayoutBuilder b) {
    JPanel debuggerOptionsPanel = new JPanel(new BorderLayout());
    TitledBorder debuggerOptionsBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.debugger.border"));
    debuggerOptionsPanel.setBorder(debuggerOptionsBorder);
    
    debuggerOptionsPanel.add(enableDebuggerCheckbox);
    enableDebuggerCheckbox.setMargin(new Insets(3, 4, 3, 0));
    
    b.addVerticalField("", debuggerOptionsPanel);
  }

  private void addLoggingOptions(FieldLayoutBuilder b) {
    JLabel loggingLevelLabel = new JLabel(getMsg("ide.prefs.log.level"));
    JPanel consoleLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    consoleLogPanel.add(consoleLogBox);
    JPanel performanceLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    performanceLogPanel.add(performanceLogBox);

    JPanel comboLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    comboLogPanel.add(comboLogLevel);
    comboLogPanel.add(Box.createHorizontalGlue());
    
    JPanel logPanel = new JPanel(new BorderLayout());
    TitledBorder logBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.log.border"));
    logPanel.setBorder(logBorder);
    
    // The GroupLayout panel sits in the NORTH slot of the bordered panel, so it keeps its
    // preferred height instead of stretching.
    JPanel logLevelPanel = new JPanel();
    logPanel.add(logLevelPanel, BorderLayout.NORTH);
    
    GroupLayout layout = new GroupLayout(logLevelPanel);
    logLevelPanel.setLayout(layout);
    layout.setAutoCreateGaps(true);
    JPanel pathPanel = makeLabelFieldPanel(new JLabel(getMsg("ide.prefs.log.file.path")), logFilePath);
    JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    
    // The listener is attached here and this method runs once from the constructor, so each click
    // opens exactly one chooser.
    logFileBrowseButton.addActionListener(new LogFilePathActionListener());
    browsePanel.add(logFileBrowseButton);
    
    // One parallel group makes every row start at the same left edge; the level label with its
    // combo, and the path field with its browse button, are each laid out side by side.
    layout.setHorizontalGroup(layout.createParallelGroup()
        .addGroup(layout.createSequentialGroup()
            .addComponent(loggingLevelLabel)
            .addComponent(comboLogPanel)
        )
        .addComponent(performanceLogPanel)
        .addComponent(consoleLogPanel)
        .addGroup(layout.createSequentialGroup()
            .addComponent(pathPanel)
            .addComponent(browsePanel)
        )
    );
    
    // Rows are stacked top to bottom, and in the first and last rows the two items are placed in a
    // baseline group so they share a line.
    layout.setVerticalGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(loggingLevelLabel, GroupLayout.Alignment.CENTER)
            .addComponent(comboLogPanel)
        )
        .addComponent(performanceLogPanel)
        .addComponent(consoleLogPanel)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(browsePanel, GroupLayout.Alignment.CENTER)
            .addComponent(pathPanel)
        )
    );
    
    b.addVerticalField("", logPanel);
  }
  
  private void addJrebelJarPathOptions(FieldLayoutBuilder b) {
    // Small left and right margins keep the path text clear of the field border.
    jrebelJarPath.setMargin(new Insets(0, 2, 0, 2));
    jrebelJarPath.setHorizontalAlignment(JTextField.LEFT);
    JPanel jarPathPanel = new JPanel();

    TitledBorder jarPathBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.jar.path.border"));
    jarPathPanel.setBorder(jarPathBorder);
    
    griffinAgentSelection.setToolTipText("JRebel Agent provides the most feature-complete and updated experience. This is the default.");
    legacyAgentSelection.setToolTipText("Legacy Agent is the previous JRebel implementation. Supports Java 1.4 and Java 5.");
    otherAgentSelection.setToolTipText("Use a different jrebel.jar version or the nightly build.");
    
    JPanel griffinAgentSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    griffinAgentSelectionPanel.add(griffinAgentSelection);
    
    JPanel legacyAgentSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    legacyAgentSelectionPanel.add(legacyAgentSelection);
    
    JPanel otherAgentSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    otherAgentSelectionPanel.add(otherAgentSelection);

    // The ButtonGroup keeps the three choices mutually exclusive, and every button gets a
    // listener, so picking any of them recomputes whether the path inputs are usable.
    JRadioButton[] buttons = new JRadioButton[] { griffinAgentSelection, legacyAgentSelection, otherAgentSelection };
    ButtonGroup buttonGroup = new ButtonGroup();
    for (JRadioButton button : buttons) {
      buttonGroup.add(button);
      button.addActionListener(new UseEmbeddedJRebelActionListener());
    }
    
    JPanel pathPanel = makeLabelFieldPanel(new JLabel(getMsg("ide.prefs.jar.path")), jrebelJarPath);
    JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    jrebelJarBrowseButton.addActionListener(new JRebelJarPathActionListener());
    browsePanel.add(jrebelJarBrowseButton);

    GroupLayout layout = new GroupLayout(jarPathPanel);
    jarPathPanel.setLayout(layout);
    layout.setAutoCreateGaps(true);
    
    layout.setHorizontalGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(griffinAgentSelectionPanel)
            .addComponent(legacyAgentSelectionPanel)
            .addComponent(otherAgentSelectionPanel)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pathPanel)
                .addComponent(browsePanel)
            )
        )
    );
    
    layout.setVerticalGroup(layout.createSequentialGroup()
        .addComponent(griffinAgentSelectionPanel)
        .addComponent(legacyAgentSelectionPanel)
        .addComponent(otherAgentSelectionPanel)
        .addGroup(layout.createParallelGroup()
            .addComponent(pathPanel)
            .addComponent(browsePanel)
        )
    );
    
    b.addVerticalField("", jarPathPanel);
  }
  
  /**
   * Builds a one-row grid: the label has the default weightx of 0 and so keeps its preferred
   * width, while the component's weightx of 1000 gives it all spare width. The insets leave 8
   * pixels before the component and 16 after it. Used for both the jar path row and the log file
   * row.
   */
  private static JPanel makeLabelFieldPanel(JLabel label, JComponent component) {
    JPanel result = new JPanel(new GridBagLayout());
    GridBagConstraints gb = new GridBagConstraints();
    gb.gridy = 0;
    gb.fill = GridBagConstraints.HORIZONTAL;
    gb.anchor = GridBagConstraints.EAST;
    result.add(label, gb);
    gb.weightx = 1000;
    gb.insets = new Insets(0, 8, 0, 16);
    result.add(component, gb);
    return result;
  }

  /**
   * The field is made read-only rather than disabled, so a stored path stays visible while it does
   * not apply; the browse button is disabled outright. Called at the end of onEntry and on every
   * radio button action.
   */
  private void enableOrDisableInputs() {
    if (!otherAgentSelection.isSelected()) {
      jrebelJarPath.setEditable(false);
      jrebelJarBrowseButton.setEnabled(false);
    } else {
      jrebelJarPath.setEditable(true);
      jrebelJarBrowseButton.setEnabled(true);
    }
  }
  
  @Override
  public void onEntry(TraversableContext tc) {
    // Both objects are fetched again on each entry, so the panel always shows the current stored
    // state rather than a cached copy.
    RebelIdePreferences data = getRebelProperties(tc);
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    
    jrebelJarPath.setText(data.getExternalJRebelJarPath());
    
    AgentSelection selection = data.getAgentSelection();
    // Any AgentSelection other than the three handled cases stops entry with an
    // IllegalArgumentException, and a null value fails in the enum switch itself.
    switch (selection) {
      case GRIFFIN: griffinAgentSelection.setSelected(true); break;
      case LEGACY:  legacyAgentSelection.setSelected(true); break;
      case OTHER:   otherAgentSelection.setSelected(true); break;
      default:      throw new IllegalArgumentException("Unexpected selection '" + selection + "'");
    }
    
    // The radio labels are refreshed on every entry from the bundled jars' version info.
    JRebel griffinJar = ConfigurationUtil.getGriffinJRebelJar();
    griffinAgentSelection.setText(griffinJar.getJRebelJar().getHumanReadableVersionInfo());
    JRebel legacyJar = ConfigurationUtil.getLegacyJRebelJar();
    legacyAgentSelection.setText(legacyJar.getJRebelJar().getHumanReadableVersionInfo());
    
    enableDebuggerCheckbox.setSelected(data.isEnableDebuggerSupport());
    
    logFilePath.setText(rebelConf.logFile().getValue().getAbsolutePath());
    performanceLogBox.setSelected(rebelConf.performanceLogging().getValue());
    consoleLogBox.setSelected(rebelConf.consoleLogging().getValue());
    comboLogLevel.setSelectedItem(rebelConf.logLevel().getValue());
    // A stored level that leaves no item selected, for example a null level, gives index -1; INFO
    // is then chosen so the combo shows a value.
    if (comboLogLevel.getSelectedIndex() < 0) {
      comboLogLevel.setSelectedItem(LogLevel.INFO);
    }
    
    // Must come after the radio buttons are set, because it reads which one is selected.
    enableOrDisableInputs();
  }

  @Override
  public void onExit(TraversableContext tc) {
    RebelIdePreferences data = getRebelProperties(tc);
    JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
    
    // The path is saved trimmed even when "Other" is not selected, so it survives switching agents
    // and back.
    data.setExternalJRebelJarPath(jrebelJarPath.getText().trim());
    
    // The choice is taken from the radio state, checking legacy first, then other; if neither is
    // selected, including when no button is selected at all, GRIFFIN is stored.
    AgentSelection selection;
    if (legacyAgentSelection.isSelected()) {
      selection = AgentSelection.LEGACY;
    } else if (otherAgentSelection.isSelected()) {
      selection = AgentSelection.OTHER;
    } else {
      selection = AgentSelection.GRIFFIN;
    }
    data.setAgentSelection(selection);
    
    data.setEnableDebuggerSupport(enableDebuggerCheckbox.isSelected());
    
    String path = logFilePath.getText();
    // Blank input means the default: for example, "   " trims to length 0, so getDefaultLogFile()
    // is stored; any other text becomes a File built from the untrimmed field text.
    if (path == null || path.trim().length() == 0) {
      rebelConf.logFile().setValue(JRebelConfiguration.getDefaultLogFile());
    } else {
      rebelConf.logFile().setValue(new File(logFilePath.getText()));
    }
    rebelConf.performanceLogging().setValue(performanceLogBox.isSelected());
    rebelConf.consoleLogging().setValue(consoleLogBox.isSelected());
    // The selected combo item is cast to LogLevel, since the model was filled only with LogLevel
    // values.
    rebelConf.logLevel().setValue((LogLevel) comboLogLevel.getSelectedItem());
  }

  private static RebelIdePreferences getRebelProperties(TraversableContext tc) {
    // onEntry and onExit both resolve the preferences through this lookup on the context's
    // property storage, so they read and write the same object for a given context.
    return RebelIdePreferences.getInstance(tc.getPropertyStorage());
  }

  private static String getMsg(String key) {
    return MsgProvider.getMsg(key);
  }
  
  class UseEmbeddedJRebelActionListener implements ActionListener {
    /**
     * Does nothing but refresh the enabled state of the path inputs after any agent choice
     * changes.
     */
    public void actionPerformed(ActionEvent paramActionEvent) {
      enableOrDisableInputs();
    } 
  }

  class JRebelJarPathActionListener implements ActionListener {
    public void actionPerformed(ActionEvent actionEvent) {
      // A new chooser is made on each click and preselects the file named in the field; only
      // APPROVE_OPTION writes the choice back, so cancelling leaves the field unchanged.
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("ide.prefs.popup.jar.path"));
      chooser.setSelectedFile(new File(jrebelJarPath.getText()));
      int returnVal = chooser.showOpenDialog(AdvancedPreferencesPanel.this);
      if (JFileChooser.APPROVE_OPTION == returnVal) {
        jrebelJarPath.setText(chooser.getSelectedFile().toString());
      }
    }
  }

  class LogFilePathActionListener implements ActionListener {
    public void actionPerformed(ActionEvent actionEvent) {
      // Same pattern as the jar chooser: an open dialog limited to files, preselected from the
      // current text, and written back only on approval.
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(getMsg("ide.prefs.popup.log.file.path"));
      chooser.setSelectedFile(new File(logFilePath.getText()));
      int returnVal = chooser.showOpenDialog(AdvancedPreferencesPanel.this);
      if (JFileChooser.APPROVE_OPTION == returnVal) {
        logFilePath.setText(chooser.getSelectedFile().toString());
      }
    }
  }
}
