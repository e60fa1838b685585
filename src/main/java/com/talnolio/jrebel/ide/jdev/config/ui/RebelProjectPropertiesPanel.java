/*
 * Provides the project settings page that generates rebel.xml on demand and turns per-project
 * remote server support on or off. When the page is entered, onProjectPanelEntry caches the
 * project and its properties and pre-fills the remote server controls from the stored
 * module-specific server; the checkbox then drives whether the URL field and test button are
 * enabled. When the page is left, onExit writes either a MODULE selection with a new server
 * configuration or an OFF selection. Test Connection runs its check with a callback that is handed
 * back to the Swing thread, and reportConnectionStatus re-enables the button once the check
 * reports it has finished.
 */
package com.talnolio.jrebel.ide.jdev.config.ui;

import com.talnolio.jrebel.ide.jdev.JDeveloperInstall;
import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.ide.jdev.preferences.RebelProjectProperties;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.util.MsgProvider;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.net.URI;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.model.Project;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelProjectPropertiesPanel extends ProjectSettingsTraversablePanel {

  private final static JRebelConsole consoleLog = JRebelConsole.getInstance();

  private static final long serialVersionUID = 1L;

  /**
   * Single property key, returned by getPropertyKeys, that holds the rebel.xml generation
   * timestamp.
   */
  private static final String DATA_KEYS[] = {"REBEL_XML_GENERATED_AT"};

  /**
   * Set on each panel entry; it stays null until the first entry, and the generate listener and
   * the debug logging dereference it.
   */
  private RebelProjectProperties rebelProjectProperties;

  /**
   * Captured on entry so the generate button, which has no traversable context, knows which
   * project to act on; its listener checks it for null.
   */
  private Project configuredProject;

  private JTextField remoteServerUrlField;
  private JCheckBox remoteCheckbox;
  private JButton testConnectionBtn;
  private JLabel connectionStatusLabel;

  RebelProjectPropertiesPanel() {
    layoutControls();
  }

  private void layoutControls() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(createRebelXmlGeneratorPanel());
    add(createRemoteServersPanel());
    // Filler whose preferred and maximum size is 1000x1000 takes up the spare vertical space, so
    // the two panels stay packed at the top of the Y-axis BoxLayout.
    add(new Box.Filler(new Dimension(0, 0), new Dimension(1000, 1000), new Dimension(1000, 1000)));
  }

  private JPanel createRebelXmlGeneratorPanel() {

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    Border border = BorderFactory.createTitledBorder(MsgProvider.getMsg("project.props.xml.generator.border"));
    panel.setBorder(border);

    JButton button = new JButton(MsgProvider.getMsg("project.props.generate.xml"));
    button.addActionListener(new GenerateRebelXmlActionListener());

    panel.add(button);
    return panel;
  }

  private JPanel createRemoteServersPanel() {
    JPanel panel = new JPanel();
    Border border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Remote server support"), BorderFactory.createEmptyBorder(8, 10, 10, 10));
    panel.setBorder(border);

    FieldLayoutBuilder builder = new FieldLayoutBuilder(panel);

    JPanel p = new JPanel(new BorderLayout());
    remoteCheckbox = new JCheckBox("Remote server support");
    // Also fires when updateRemoteServerPanel calls setSelected and changes the state; that call
    // passes a null URL, so the field text is kept.
    remoteCheckbox.addItemListener(this::remoteCheckboxClicked);
    p.add(remoteCheckbox, BorderLayout.WEST);

    JHtmlLabel moreInfoLebal = new JHtmlLabel("<a href=\"https://docs.vendor.example/remoteserver/jdeveloper.html\">More info</a>");
    moreInfoLebal.addLinkListener((w, l) -> WebLink.browseAsync(l));
    p.add(moreInfoLebal, BorderLayout.EAST);

    builder.add(builder.headerField().component(p));

    builder.addVerticalGap();

    remoteServerUrlField = new JTextField();
    builder.add(builder.field().label().withText("Server URL").component(remoteServerUrlField));

    builder.addVerticalGap();

    // A single space rather than empty text keeps the label at one line's height, so the rows
    // below do not shift when a status appears.
    connectionStatusLabel = new JLabel(" ");
    builder.addRow(connectionStatusLabel);

    builder.addVerticalGap();

    testConnectionBtn = new JButton("Test Connection");
    testConnectionBtn.addActionListener(this::testConnection);
    builder.addRow(testConnectionBtn);

    builder.addRow(Box.createVerticalStrut(25));
    builder.add(builder.headerField().component(new JLabel("<html>JRebel remote server support for JDeveloper is an experimental feature. Please send all questions and feedback to support@vendor.example.</html>")));

    return panel;
  }

  /**
   * Toggling by hand passes a null URL, so text typed earlier survives unchecking and rechecking;
   * only the status line is cleared.
   */
  private void remoteCheckboxClicked(ItemEvent evt) {
    if(evt.getStateChange() == ItemEvent.DESELECTED) {
      updateRemoteServerPanel(false, null);
    }
    else {
      updateRemoteServerPanel(true, null);
    }
  }

  /**
   * A null remoteServerUrl leaves the field text unchanged; the status line is always reset,
   * because an earlier result would be stale after any state change.
   */
  private void updateRemoteServerPanel(boolean enabled, String remoteServerUrl) {
    remoteCheckbox.setSelected(enabled);
    remoteServerUrlField.setEnabled(enabled);

    if(remoteServerUrl != null) {
      remoteServerUrlField.setText(remoteServerUrl);
    }

    connectionStatusLabel.setText(" ");
    testConnectionBtn.setEnabled(enabled);
  }

  private void testConnection(ActionEvent evt) {
    reportConnectionStatus(" ", true, false);
    // Disabled so the user cannot start overlapping checks; the button is only re-enabled through
    // reportConnectionStatus with isFinished set.
    testConnectionBtn.setEnabled(false);

    try {
      RemoteServerConfiguration conf = new RemoteServerConfiguration();
      conf.setUrl(new URI(remoteServerUrlField.getText()));
      conf.setTimeout(5);

      String version = JRebelClientAdapter.getInstance().getClientSettings().getCoreVersion();
      // The callback may be invoked off the event thread, so each status update is queued with
      // invokeLater before it touches Swing components.
      InfoRequestUtil.checkConnection(conf, (m, s, f) -> SwingUtilities.invokeLater(() -> reportConnectionStatus(m, s, f)), version);
    }
    catch(Exception ex) {
      // Covers synchronous failures such as a malformed URL; it reports the failure as finished so
      // the button becomes usable again.
      reportConnectionStatus(ex.getMessage(), false, true);
    }
  }

  private void reportConnectionStatus(String msg, boolean isSuccess, boolean isFinished) {
    // Success or progress messages show in black and failures in red.
    connectionStatusLabel.setForeground(isSuccess ? Color.BLACK : Color.RED);
    connectionStatusLabel.setText(msg);

    if(isFinished) {
      testConnectionBtn.setEnabled(true);
    }
  }

  public String getDataKey() {
    return "com.talnolio.jrebel.config.RebelProjectProperties";
  }


  public String[] getPropertyKeys() {
    return DATA_KEYS;
  }

  @Override
  public void onProjectPanelEntry(final TraversableContext traversableContext) {
    // Properties are re-read on every entry, so the generate listener and the debug log work on
    // this visit's data.
    rebelProjectProperties = RebelProjectProperties.getInstance(getPropertyData(traversableContext));

    if (JDeveloperInstall.IS_DEV_MODE) {
      printRebelXmlDebugLog("Project settings tab flow entry: ");
    }

    String remoteServerUrl = null;
    RemoteServerConfigurations rsc = IdeRemoting.getInstance().getConfigurations();
    Project project = getProject(traversableContext);
    configuredProject = project;
    JDeveloperProject jp = new JDeveloperProject(project);

    // The URL is pre-filled only when the project uses a module-specific selection and such a
    // server exists; for example, an OFF selection leads to updateRemoteServerPanel(false, null),
    // which unchecks the box and leaves the field text as it was.
    if (rsc.getServerSelection(jp) == RemoteServerConfigurations.ServerSelection.MODULE) {
      RemoteServerConfiguration rs = rsc.getModuleSpecificRemoteServer(jp);

      if(rs != null) {
        remoteServerUrl = rs.getUrl().toString();
      }
    }

    updateRemoteServerPanel(remoteServerUrl != null, remoteServerUrl);
  }

  @Override
  public void onExit(final TraversableContext traversableContext) {
    if (JDeveloperInstall.IS_DEV_MODE) {
      printRebelXmlDebugLog("Project settings tab flow exit: ");
    }

    RemoteServerConfigurations rsc = IdeRemoting.getInstance().getConfigurations();
    Project project = getProject(traversableContext);
    JDeveloperProject jp = new JDeveloperProject(project);

    // The URL is parsed before anything is stored, so unparseable text throws and is logged
    // without changing the saved selection.
    if(remoteCheckbox.isSelected()) {
      try {
        RemoteServerConfiguration rs = new RemoteServerConfiguration();
        rs.setUrl(new URI(remoteServerUrlField.getText()));
        rs.setSyncEnabled(true);

        rsc.setServerSelection(jp, RemoteServerConfigurations.ServerSelection.MODULE);
        rsc.setModuleSpecificRemoteServer(jp, rs);

        // The remote rebel xml is generated only when the project has none, so an existing file is
        // not overwritten on each exit.
        if(!RebelXmlUtil.hasRebelRemoteXml(project)) {
          RebelXmlUtil.generateRebelRemoteXml(project);
        }
      }
      catch(Exception ex) {
        consoleLog.error("Failed to update remote server", ex);
      }
    }
    else {
      // Unchecking only switches the selection to OFF; no module server is set or cleared here.
      rsc.setServerSelection(jp, RemoteServerConfigurations.ServerSelection.OFF);
    }
  }

  @Override
  public boolean isUserOnly() {
    return true;
  }

  /**
   * Acts on configuredProject from the most recent panel entry, not on whichever project happens
   * to be active when the button is clicked.
   */
  class GenerateRebelXmlActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent ignored) {
      consoleLog.debug("Generating rebel.xml");
      if (configuredProject == null) {
        consoleLog.error("Cannot generate rebel.xml because active project is null");
        return;
      }

      try {
        RebelXmlUtil.generateRebelXml(configuredProject);

        // In dev mode the timestamp is stored in the UI-side properties, then both the copy loaded
        // from project storage and the UI copy are logged so the two can be compared.
        if (JDeveloperInstall.IS_DEV_MODE) {
          Date rebelXmlGeneratedAt = new Date();
          rebelProjectProperties.setRebelXmlGenerateAt(rebelXmlGeneratedAt);
          printRebelXmlDebugLog(RebelProjectProperties.getInstance(configuredProject), "Project storage: ");
          printRebelXmlDebugLog("UI storage: ");
        }

      } catch (Exception exc) {
        // Generation errors are only logged to the console; the panel shows no message for them.
        consoleLog.error(exc.getMessage(), exc);
      }
    }

  }

  private void printRebelXmlDebugLog(String prefix) {
    printRebelXmlDebugLog(rebelProjectProperties, prefix);
  }

  /**
   * Static and parameterised so it can log either the cached UI properties or a freshly loaded
   * project instance.
   */
  private static void printRebelXmlDebugLog(RebelProjectProperties rebelProjectProperties, String prefix) {
    consoleLog.debug(prefix + "Rebel XML is generated at " + rebelProjectProperties.getRebelXmlGenerateAt());
  }

}
