/*
 * Keeps a project's PHP server configurations and saves their workspace part as XML, marking each
 * server as shared or not by its id. getState writes non-shared servers in full; for shared ones
 * it writes only a shared_server entry holding the mappings whose local root lies outside project
 * content. loadState rebuilds the non-shared servers and stashes those library mappings by id.
 * loadServers then adds servers from another element, replacing any with the same id, and appends
 * each stashed list to its matching shared server, consuming the stash entry. Library mappings
 * therefore reach a shared server only if loadState stashed them before loadServers runs for
 * shared servers.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project-level service whose state is stored in the per-user workspace file, not in shared
 * project files.
 */
@Service(Service.Level.PROJECT)
@State(name = "PhpServers", storages = {
    @Storage(StoragePathMacros.WORKSPACE_FILE)
})
public final class PhpServersWorkspaceStateComponent implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(PhpServersWorkspaceStateComponent.class);
  // Makes XmlSerializer skip fields that still hold their default values, for both servers and
  // path mappings.
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();

  private static final String SHARED_SERVER = "shared_server";
  private final Project myProject;
  // Holds shared and non-shared servers together; the shared flag for each is kept in
  // mySharedConfigurations, keyed by id.
  private List<PhpServer> myServers = new ArrayList<>();
  // maps server configuration id to whether the configuration is shared
  // false by default
  private final Map<String, Boolean> mySharedConfigurations = new HashMap<>();
  // maps server configuration id to path mappings that should be got from server libraries
  private final Map<String, List<PathMapping>> myLibraryPathMappingsForShared = new HashMap<>();

  public PhpServersWorkspaceStateComponent(Project project) {
    myProject = project;
  }

  public static @NotNull PhpServersWorkspaceStateComponent getInstance(@NotNull Project project) {
    return project.getService(PhpServersWorkspaceStateComponent.class);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  @XCollection(elementName = "servers")
  public List<PhpServer> getServers() {
    return myServers;
  }

  // Replaces the list reference only; the shared flags are untouched and are still looked up by
  // the id of each new server.
  public void setServers(@NotNull List<PhpServer> servers) {
    myServers = servers;
  }

  @Override
  public Element getState() {
    Element parentElement = new Element("state");
    // Example: a shared server with mappings /p/src (in content) and /opt/lib (outside content,
    // existing on disk) yields shared_server id=… with only the /opt/lib mapping.
    List<PhpServer> workspaceServers = getPhpServerConfigurations(false);
    List<PhpServer> sharedServers = getPhpServerConfigurations(true);
    // With no servers at all, an empty "state" element is returned.
    if (!workspaceServers.isEmpty() || !sharedServers.isEmpty()) {
      Element serversElement = new Element("servers");
      for (PhpServer server : workspaceServers) {
        serializeServerConfiguration(server, null, serversElement);
      }
      // shared servers keep only the library mappings (outside project content) in the workspace
      for (PhpServer server : sharedServers) {
        final Element sharedElement = new Element(SHARED_SERVER);
        sharedElement.setAttribute("id", server.getId());
        // The shared_server element is added even when no library mapping passes the filter, so it
        // may carry just the id.
        serializePathMappings(server, this::isLibraryMapping, sharedElement, serversElement);
      }
      parentElement.addContent(serversElement);
    }
    return parentElement;
  }

  /**
   * Serializes the given `server` configuration to the `parent` element.
   *
   * @param server          the server configuration to be serialized.
   * @param mappingsFilter  a filter to apply when serializing path mappings.
   * @param parent          the parent element where the serialized server configuration will be added.
   */
  public void serializeServerConfiguration(@NotNull PhpServer server,
                                           @Nullable Condition<PathMapping> mappingsFilter,
                                           @NotNull Element parent) {
    // Serializes the server's own properties; mappings are written separately below under
    // path_mappings.
    final Element element = XmlSerializer.serialize(server, myFilter);
    serializePathMappings(server, mappingsFilter, element, parent);
  }

  private static void serializePathMappings(@NotNull PhpServer server,
                                            @Nullable Condition<PathMapping> mappingsFilter,
                                            @NotNull Element element,
                                            @NotNull Element parent) {
    // A null filter writes every serialized mapping; otherwise only those the condition accepts.
    final List<PathMapping> serializedMappings =
      mappingsFilter == null ? server.getSerializedMappings()
                             : ContainerUtil.filter(server.getSerializedMappings(), mappingsFilter);
    if (!serializedMappings.isEmpty()) {
      final Element pathMappingRoot = new Element("path_mappings");
      for (PathMapping mapping : serializedMappings) {
        final Element pathMappingElement = XmlSerializer.serialize(mapping, myFilter);
        pathMappingRoot.addContent(pathMappingElement);
      }
      element.addContent(pathMappingRoot);
    }
    // server should contain mapping
    parent.addContent(element);
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Drops the stashed library mappings and all non-shared servers. Shared servers and their
    // flags are kept, so a reload of the workspace does not discard servers that came from shared
    // configuration.
    clear(false);
    // Accepts both an option element named "servers" and a plain "servers" child.
    Element elementToParse = extractServerRootElement(state);
    if (elementToParse != null) {
      List<Element> serverElements = elementToParse.getChildren("server");
      for (Element serverElement : serverElements) {
        PhpServer server = deserializeServerConfiguration(serverElement);
        // Servers read here are registered as non-shared; a same-id server already present is
        // replaced with a warning.
        addServer(server, false);
      }
      // after servers are deserialized - path mappings of shared servers are loaded
      List<Element> sharedElements = elementToParse.getChildren(SHARED_SERVER);
      for (Element sharedServerElement : sharedElements) {
        final Attribute id = sharedServerElement.getAttribute("id");
        if (id != null && StringUtil.isNotEmpty(id.getValue())) {
          final List<PathMapping> mappings = deserializePathMappings(sharedServerElement);
          // A shared_server entry without path_mappings is ignored, but one with an empty
          // path_mappings block stores an empty list.
          if (mappings != null) {
            myLibraryPathMappingsForShared.put(id.getValue(), mappings);
          }
        }
      }
    }
  }

  public void loadServers(@NotNull Element element, boolean isShared) {
    // For shared=true, existing shared servers are not removed, only re-flagged as non-shared. A
    // shared server absent from element therefore stays as a workspace server, and one present in
    // element replaces it through addServer.
    removeConfigurations(isShared);
    List<Element> serverElements = element.getChildren("server");
    for (Element serverElement : serverElements) {
      PhpServer server = deserializeServerConfiguration(serverElement);
      addServer(server, isShared);
    }
    // merge path mappings taken from libraries and from server configuration after libraries but not more than one time
    for (PhpServer server : myServers) {
      if (isConfigurationShared(server)) {
        // remove() consumes the stash entry, so the same library mappings are appended at most
        // once even if loadServers is called again.
        final List<PathMapping> foundInLibraryMappings = myLibraryPathMappingsForShared.remove(server.getId());
        if (foundInLibraryMappings != null && !foundInLibraryMappings.isEmpty()) {
          List<PathMapping> serverMappings = server.getMappings();
          // Library mappings reach the server only through the list returned by getMappings.
          if (serverMappings == null) serverMappings = new ArrayList<>();
          serverMappings.addAll(foundInLibraryMappings);
        }
      }
    }
  }

  private static @NotNull PhpServer deserializeServerConfiguration(@NotNull Element element) {
    PhpServer server = XmlSerializer.deserialize(element, PhpServer.class);

    // Mappings are read by hand because they appear under two element and attribute naming
    // schemes; the result goes to setSerializedMappings only when a path_mappings block exists.
    List<PathMapping> serializedMappings = deserializePathMappings(element);
    if (serializedMappings != null) {
      server.setSerializedMappings(serializedMappings);
    }
    return server;
  }

  private static @Nullable List<PathMapping> deserializePathMappings(@NotNull Element element) {
    final Element pathMappingRoot = element.getChild("path_mappings");
    if (pathMappingRoot != null) {
      final List<Element> childPathMappingElements = extractMappings(pathMappingRoot);
      // Returns an empty list when the block exists but holds no usable entries, and null when the
      // block is absent.
      final List<PathMapping> mappings = new ArrayList<>();
      for (Element pathMappingElement : childPathMappingElements) {
        Attribute localPath = pathMappingElement.getAttribute("local_path");
        if (localPath == null) {
          // in case it is old legacy format
          localPath = pathMappingElement.getAttribute("local-root");
        }
        Attribute remotePath = pathMappingElement.getAttribute("remote_path");
        if (remotePath == null) {
          // in case it is old legacy format
          remotePath = pathMappingElement.getAttribute("remote-root");
        }
        // A mapping missing either its local or its remote path in both naming schemes is silently
        // skipped.
        if (localPath != null && remotePath != null) {
          PathMapping mapping = new PathMapping(localPath.getValue(), remotePath.getValue());
          mappings.add(mapping);
        }
      }
      return mappings;
    }
    return null;
  }

  // Removes every server with the same id, not just the first, so the list keeps at most one
  // server per id after the add.
  private void addServer(@NotNull PhpServer server, boolean isShared) {
    Iterator<PhpServer> iterator = myServers.iterator();
    while (iterator.hasNext()) {
      PhpServer currentServer = iterator.next();
      if (StringUtil.equals(currentServer.getId(), server.getId())) {
        if (isShared) {
          LOG.info("Replacing existing server with the shared one with the same id");
          // When a differing shared server replaces an existing one, the old server's library
          // mappings are stashed under its id. The merge loop in loadServers then appends them to
          // the new server.
          if (!currentServer.equals(server)) {
             myLibraryPathMappingsForShared.put(currentServer.getId(),
                                                ContainerUtil.filter(currentServer.getMappings(), this::isLibraryMapping));
          }
        }
        else {
          LOG.warn("Trying to create server '" + server.getName() + "' when another one with the same id exists");
        }
        iterator.remove();
      }
    }
    myServers.add(server);
    // Records the flag under the new server's id, overwriting any flag a removed server with that
    // id had.
    mySharedConfigurations.put(server.getId(), isShared);
  }

  // A library mapping: its local root exists and lies outside project content.
  private boolean isLibraryMapping(@NotNull PathMapping mapping) {
    // A local root that does not resolve to an existing file never counts as a library mapping.
    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(mapping.getLocalRoot());
    // The project file index is queried inside a read action.
    return file != null &&
           ReadAction.compute(() -> !ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(file));
  }

  private static @NotNull List<Element> extractMappings(@NotNull Element element) {
    // The current path_mapping name wins; legacy mapping children are used only when none exist.
    final List<Element> children = element.getChildren("path_mapping");
    if (!children.isEmpty()) {
      return children;
    }
    return element.getChildren("mapping");//legacy
  }

  private static @Nullable Element extractServerRootElement(@NotNull final Element state) {
    List<Element> children = state.getChildren("option");
    for (Element child : children) {
      final Attribute name = child.getAttribute("name");
      if (name != null && name.getValue().equals("servers")) {
        return child;
      }
    }
    return state.getChild("servers");
  }

  public @NotNull List<PhpServer> getPhpServerConfigurations(boolean shared) {
    // The list is allocated only on the first match; notNullize turns "none matched" into an empty
    // list.
    List<PhpServer> filteredConfigs = null;
    for (PhpServer configuration : myServers) {
      if (isConfigurationShared(configuration) == shared) {
        if (filteredConfigs == null) {
          filteredConfigs = new SmartList<>();
        }
        filteredConfigs.add(configuration);
      }
    }
    return ContainerUtil.notNullize(filteredConfigs);
  }

  public boolean isConfigurationShared(@NotNull PhpServer configuration) {
    // An id with no entry, for example a server added through setServers, counts as not shared.
    Boolean shared = mySharedConfigurations.get(configuration.getId());
    return shared != null && shared;
  }

  public void setConfigurationShared(@NotNull PhpServer configuration, boolean shared) {
    // Writes only on a change, so setting false on an unknown id adds no entry, which reads the
    // same as false.
    if (isConfigurationShared(configuration) != shared) {
      mySharedConfigurations.put(configuration.getId(), shared);
    }
  }

  private void clear(boolean servers) {
    // true empties the servers, their flags and the stash. false keeps shared servers and clears
    // only the stash and non-shared servers.
    if (servers) {
      myServers.clear();
      mySharedConfigurations.clear();
      myLibraryPathMappingsForShared.clear();
    }
    else {
      myLibraryPathMappingsForShared.clear();
      removeConfigurations(false);
    }
  }

  public void removeConfigurations(boolean shared) {
    Iterator<PhpServer> iterator = myServers.iterator();
    while (iterator.hasNext()) {
      PhpServer server = iterator.next();
      if (isConfigurationShared(server) == shared) {
        // Shared servers are demoted to non-shared and stay in the list; non-shared ones are
        // removed from the list and the flag map.
        if (shared) {
          mySharedConfigurations.put(server.getId(), false);
        }
        else {
          iterator.remove();
          mySharedConfigurations.remove(server.getId());
        }
      }
    }
  }
}
