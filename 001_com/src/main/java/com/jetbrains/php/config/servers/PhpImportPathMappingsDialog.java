/*
 * Lets the user pick one of the project's flattened deployment servers and type a host and port,
 * checks those three inputs, and on request turns them into a new PhpServer. doValidate and
 * createServer both read the port through getPort, so a port that passes validation is the same
 * number stored on the server. Path mappings are taken from the chosen deployment configuration by
 * PhpPathMappingsConverter, and path-mapping use is switched on for the result.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleListCellRenderer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.GridLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a PHP server from one of the project's deployment servers: its name and its path mappings (local folders to the
 * paths under the deployment root), at the host and port given here.
 */
public final class PhpImportPathMappingsDialog extends DialogWrapper {
  private final Project myProject;
  private final JComboBox<WebServerConfig> myServers = new JComboBox<>();
  private final JTextField myHost = new JTextField("localhost");
  private final JTextField myPort = new JTextField("80");

  public PhpImportPathMappingsDialog(@NotNull Project project) {
    super(project);
    myProject = project;
    // The combo box is filled once, from the deployment servers known when the dialog is built.
    myServers.setModel(new DefaultComboBoxModel<>(
      GroupedServersConfigManager.getInstance(project).getFlattenedServers().toArray(new WebServerConfig[0])));
    // Each entry is shown by its name; the empty string is the text shown for a null entry.
    myServers.setRenderer(SimpleListCellRenderer.create("", WebServerConfig::getName));
    init();
    setTitle(PhpBundle.message("import.from.deployment.configuration"));
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel(new GridLayout(3, 2));
    panel.add(new JLabel("Deployment server:"));
    panel.add(myServers);
    panel.add(new JLabel("Host:"));
    panel.add(myHost);
    panel.add(new JLabel("Port:"));
    panel.add(myPort);
    return panel;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    if (myServers.getSelectedItem() == null) return new ValidationInfo("No deployment server is chosen", myServers);
    if (StringUtil.isEmptyOrSpaces(myHost.getText())) return new ValidationInfo("The host is empty", myHost);
    // getPort gives -1 for text that is not a number, and zero and negative numbers fail here as
    // well, so only values of 1 or more pass.
    if (getPort() <= 0) return new ValidationInfo("The port is not a number", myPort);
    return null;
  }

  private int getPort() {
    try {
      // Trimming lets " 8080 " parse as 8080; text like "80a" throws and becomes -1.
      return Integer.parseInt(myPort.getText().trim());
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The server made from the chosen deployment server, or null when none is chosen. */
  public @Nullable PhpServer createServer() {
    WebServerConfig config = (WebServerConfig)myServers.getSelectedItem();
    if (config == null) return null;
    PhpServer server = new PhpServer();
    server.setName(config.getName());
    // The host is trimmed like the port, so stray spaces typed in the field are not stored on the
    // server.
    server.setHost(myHost.getText().trim());
    server.setPort(getPort());
    server.setUsePathMappings(true);
    server.setMappings(PhpPathMappingsConverter.getMappings(myProject, config, ""));
    return server;
  }
}
