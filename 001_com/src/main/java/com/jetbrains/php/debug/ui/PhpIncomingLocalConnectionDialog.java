/*
 * Shows the given projects in a single-selection list with the first preselected and returns the
 * highlighted one as the choice; OK is enabled only while a project is selected.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.PhpBundle;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user choose which open project takes a debug connection from a script run on this
 * machine (no web server names it).
 */
public class PhpIncomingLocalConnectionDialog extends DialogWrapper {
  private final JList<Project> myProjects;

  public PhpIncomingLocalConnectionDialog(@NotNull String clientName, @NotNull List<Project> projects, @NotNull String remoteFilePath) {
    super(true);
    setTitle(PhpBundle.message("debug.incoming.connection.title", clientName));
    myProjects = new JList<>(projects.toArray(new Project[0]));
    myProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myProjects.setSelectedIndex(0);
    // Clearing the selection disables OK, so an empty choice cannot be confirmed.
    myProjects.addListSelectionListener(e -> setOKActionEnabled(getSelectedProject() != null));
    // init() runs after the list exists, because it builds the center panel from myProjects.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(myProjects);
  }

  @Nullable
  public Project getSelectedProject() {
    return myProjects.getSelectedValue();
  }
}
