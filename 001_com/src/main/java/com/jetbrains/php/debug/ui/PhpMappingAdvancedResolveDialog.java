/*
 * Shows two editable fields prefilled with a local path and a server path and, on OK, writes the
 * pair into the server's mappings. The remote field must not be blank to pass validation. The
 * local path is trimmed and normalized to '/' separators before the comparison, so an existing
 * mapping with that exact local root is replaced rather than duplicated. A new server is
 * registered with the project only after its mappings are set.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps one local path to the path the server sees it under: on OK the mapping is added to the server's path mappings (replacing
 * one for the same local path) and mappings are turned on; a server that is new is added to the project first.
 */
public class PhpMappingAdvancedResolveDialog extends DialogWrapper {
  private final Project myProject;
  private final PhpServer myServer;
  private final boolean myIsNewServer;
  private final JTextField myLocalPath = new JTextField();
  private final JTextField myRemotePath = new JTextField();

  public PhpMappingAdvancedResolveDialog(@NotNull Project project, @NotNull String localPath, @NotNull String remotePath,
                                         @NotNull PhpServer server, boolean isNewServer) {
    super(project, true);
    myProject = project;
    myServer = server;
    myIsNewServer = isNewServer;
    myLocalPath.setText(localPath);
    myRemotePath.setText(remotePath);
    setTitle(PhpBundle.message("debug.edit.path.mappings"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    // Two rows of two columns, with each label to the left of its field.
    JPanel panel = new JPanel(new GridLayout(2, 2));
    panel.add(new JLabel(PhpBundle.message("debug.mapping.local.path")));
    panel.add(myLocalPath);
    panel.add(new JLabel(PhpBundle.message("debug.mapping.remote.path", myServer.getName())));
    panel.add(myRemotePath);
    return panel;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // Only the remote path is checked, and a field holding only whitespace counts as empty.
    if (myRemotePath.getText().trim().isEmpty()) return new ValidationInfo(PhpBundle.message("debug.mapping.remote.path.empty"), myRemotePath);
    return null;
  }

  @Override
  protected void doOKAction() {
    String localPath = FileUtil.toSystemIndependentName(myLocalPath.getText().trim());
    List<PathMapping> mappings = new ArrayList<>();
    for (PathMapping mapping : myServer.getMappings()) {
      // Example: a local path typed as 'C:\site ' becomes 'C:/site', and a stored mapping whose
      // local root is exactly 'C:/site' is dropped; the comparison is case-sensitive.
      if (!mapping.getLocalRoot().equals(localPath)) mappings.add(mapping);
    }
    mappings.add(new PathMapping(localPath, myRemotePath.getText().trim()));
    myServer.setMappings(mappings);
    myServer.setUsePathMappings(true);
    if (myIsNewServer) PhpProjectConfigurationFacade.getInstance(myProject).addServer(myServer, myServer.getName());
    // The superclass call closes the dialog with the OK exit code, so it comes after all changes
    // are made.
    super.doOKAction();
  }
}
