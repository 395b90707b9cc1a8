/*
 * Fills a combo box with the names of the project's deployment servers, adds it to the caller's
 * panel and ties it to the given label. The selection is saved by name into the validation cache's
 * state and restored from it. The server itself is looked up again by name whenever validity is
 * checked or a validator is built, so a server renamed or removed since the list was filled leaves
 * no valid selection.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.validation.PhpRemoteWebServerValidator;
import com.jetbrains.php.debug.validation.PhpWebServerValidationCache;
import com.jetbrains.php.debug.validation.PhpWebServerValidator;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;

/**
 * The remote part of the web server validation form: a choice of the project's deployment servers, shown in the given panel.
 */
public class PhpRemoteWebServerValidationForm {
  /**
   * Holds server names, not configs; findServer maps a name back to a config.
   */
  private final JComboBox<String> myServers = new JComboBox<>();
  private final Project myProject;

  public PhpRemoteWebServerValidationForm(@NotNull Project project, @NotNull JPanel webServerPanel, @NotNull JLabel deploymentLabel) {
    myProject = project;
    for (WebServerConfig server : GroupedServersConfigManager.getInstance(project).getFlattenedServers()) {
      myServers.addItem(server.getName());
    }
    deploymentLabel.setLabelFor(myServers);
    webServerPanel.add(myServers);
  }

  public void setVisible(boolean visible) {
    myServers.setVisible(visible);
  }

  /** Whether a server is chosen. */
  public boolean isValid() {
    return findServer() != null;
  }

  @NotNull
  public PhpWebServerValidator createWebServerValidator(@NotNull Project project, @NotNull JComponent parent) {
    // Call this only when isValid is true, because findServer returns null when no configured
    // server has the selected name.
    return new PhpRemoteWebServerValidator(project, findServer(), parent);
  }

  /**
   * Empties the list, after which isValid is false.
   */
  public void disposeUI() {
    myServers.removeAllItems();
  }

  public void apply(@NotNull PhpWebServerValidationCache.State state) {
    state.setDeploymentServerName((String)myServers.getSelectedItem());
  }

  public void reset(@NotNull Project project, @NotNull PhpWebServerValidationCache.State state) {
    // A null saved name leaves the combo box's current selection, which is the first server if
    // there is one.
    if (state.getDeploymentServerName() != null) myServers.setSelectedItem(state.getDeploymentServerName());
  }

  /**
   * Scans the flattened server list by name and returns the first match. It returns null when
   * nothing is selected or when no server has that name.
   */
  private WebServerConfig findServer() {
    Object name = myServers.getSelectedItem();
    for (WebServerConfig server : GroupedServersConfigManager.getInstance(myProject).getFlattenedServers()) {
      if (server.getName().equals(name)) return server;
    }
    return null;
  }
}
