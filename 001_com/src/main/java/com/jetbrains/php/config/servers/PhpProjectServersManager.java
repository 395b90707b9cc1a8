/*
 * Persists the project's PHP server list in php.xml as a "root" element with an optional "servers"
 * child, handing the actual per-server writing and reading to the workspace state component
 * fetched once in the constructor. getState asks that component for its servers and serializes
 * each one into a shared "servers" element, passing a path-mapping predicate. loadState passes
 * that same child back to the component's loadServers. Both directions pass true as the flag
 * argument.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathMappingSettings;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpProjectServersManager", storages = @Storage("php.xml"))
public class PhpProjectServersManager implements PersistentStateComponent<Element>, Disposable {

  private final PhpServersWorkspaceStateComponent myManager;

  public PhpProjectServersManager(Project project) {
    myManager = PhpServersWorkspaceStateComponent.getInstance(project);
  }

  public static PhpProjectServersManager getInstance(@NotNull Project project) {
    return project.getService(PhpProjectServersManager.class);
  }

  @Override
  @Nullable
  public Element getState() {
    Element rootElement = new Element("root");

    List<PhpServer> servers = myManager.getPhpServerConfigurations(true);
    // With no servers an empty root is returned, so the stored state has no "servers" child and
    // loadState later loads nothing.
    if (servers.isEmpty()) {
      return rootElement;
    }

    Element serversElement = new Element("servers");
    for (PhpServer server : servers) {
      myManager.serializeServerConfiguration(server, (PathMappingSettings.PathMapping mapping) -> {
        // The predicate is true when the mapping's local root is not found on disk, or when the
        // found file is in project content.
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(mapping.getLocalRoot());

        // The null check short-circuits, so the read action and file index lookup run only for
        // files that exist; the index query is wrapped in ReadAction because it needs read access.
        return file == null || ReadAction.compute(() -> {
          return ProjectRootManager.getInstance(myManager.getProject()).getFileIndex().isInContent(file);
        });
      }, serversElement);
    }
    rootElement.addContent(serversElement);
    return rootElement;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // A missing "servers" child means nothing is loaded and the workspace component keeps its
    // current servers.
    Element rootElement = state.getChild("servers");
    if (rootElement != null) {
      myManager.loadServers(rootElement, true);
    }
  }

  @Override
  public void dispose() {
  }
}
