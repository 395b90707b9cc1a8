package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.jetbrains.php.config.servers.PhpPathMappingsConverter;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offers the deployment servers of the projects whose path mappings turn the incoming connection's
 * remote file into a local one; the chosen server's mappings become the new server's.
 */
public class PhpMappingsFromDeploymentDetectorForm {
  /** A project's deployment server, with the local file it maps the remote file to (none: it maps none). */
  protected record Candidate(@NotNull Project project, @NotNull WebServerConfig server, @Nullable VirtualFile file) {
    @Override
    public String toString() {
      // Reads, e.g., "shop: staging → /src/shop/index.php"; the arrow part is left out when there
      // is no file.
      return project.getName() + ": " + server.getName() + (file != null ? " → " + file.getPath() : "");
    }
  }

  private final JList<Candidate> myList;
  private final JScrollPane myComponent;

  public PhpMappingsFromDeploymentDetectorForm(@NotNull String remoteFilePath,
                                               @NotNull List<Project> projects,
                                               @NotNull NullableConsumer<VirtualFile> fileProcessor) {
    DefaultListModel<Candidate> model = new DefaultListModel<>();
    // findCandidates is overridable and runs inside this constructor, so an override runs before
    // the subclass's own fields are set and must not use them.
    for (Candidate candidate : findCandidates(remoteFilePath, projects)) model.addElement(candidate);
    myList = new JList<>(model);
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Every selection change, including a change to no selection, passes the selected file
    // (possibly null) to fileProcessor.
    myList.addListSelectionListener(e -> fileProcessor.consume(getSelectedFile()));
    myComponent = new JScrollPane(myList);
    // The first candidate is selected after the listener is added, so fileProcessor hears its file
    // at once; with no candidates it is not called here.
    if (!model.isEmpty()) myList.setSelectedIndex(0);
  }

  /**
   * The servers that map the remote file to a local file that is there.
   */
  @NotNull
  protected List<Candidate> findCandidates(@NotNull String remoteFilePath, @NotNull List<Project> projects) {
    List<Candidate> candidates = new ArrayList<>();
    for (Project project : projects) {
      PublishConfig publishConfig = PublishConfig.getInstance(project);
      for (WebServerConfig server : GroupedServersConfigManager.getInstance(project).getFlattenedServers()) {
        // Servers whose mappings do not lead to an existing local file are left out.
        VirtualFile file = PhpPathMappingsConverter.findLocalFile(new WebServerConfig.RemotePath(remoteFilePath), server, publishConfig);
        if (file != null) candidates.add(new Candidate(project, server, file));
      }
    }
    return candidates;
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  public void disposeUI() {
  }

  public boolean isValid() {
    return myList.getSelectedValue() != null;
  }

  @Nullable
  public Project getSelectedProject() {
    Candidate candidate = myList.getSelectedValue();
    return candidate != null ? candidate.project() : null;
  }

  @Nullable
  public VirtualFile getSelectedFile() {
    Candidate candidate = myList.getSelectedValue();
    return candidate != null ? candidate.file() : null;
  }

  /** The chosen server's path mappings, as the new server's. */
  @NotNull
  public List<PathMapping> getPathMappings() {
    Candidate candidate = myList.getSelectedValue();
    // With no selection the result is an empty, immutable list.
    return candidate == null ? List.of() : PhpPathMappingsConverter.getMappings(candidate.project(), candidate.server(), "");
  }
}
