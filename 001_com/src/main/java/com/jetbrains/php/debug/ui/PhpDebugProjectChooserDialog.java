/*
 * Fills the inherited incoming-connection dialog with a single-selection list of the projects in
 * the map's key set, preselects the first, and reports the highlighted one as the chosen project.
 * OK stays enabled only while some project is selected.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.servers.PhpServer;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user choose which of the projects that have a server for the incoming connection takes it.
 */
public class PhpDebugProjectChooserDialog extends PhpIncomingRemoteConnectionDialog {
  private final JList<Project> myProjects;

  public PhpDebugProjectChooserDialog(@NotNull String clientName,
                                      @NotNull Map<Project, PhpServer> projectServers,
                                      @NotNull String remoteFilePath,
                                      @NotNull String serverName,
                                      int serverPort,
                                      @NotNull String requestUri) {
    super(clientName, remoteFilePath, serverName, serverPort, requestUri);
    // Only the map's keys are shown; the servers they map to are not read here.
    myProjects = new JList<>(projectServers.keySet().toArray(new Project[0]));
    myProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Preselects the first project; on an empty map JList ignores the index and nothing is
    // selected.
    myProjects.setSelectedIndex(0);
    myProjects.addListSelectionListener(e -> setOKActionEnabled(isSelected()));
    // init() comes last because it calls createCenterPanel, which needs myProjects to be set
    // already.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(myProjects);
  }

  @Override
  public @Nullable Project getSelectedProject() {
    return myProjects.getSelectedValue();
  }

  @Override
  protected boolean isSelected() {
    return getSelectedProject() != null;
  }
}
