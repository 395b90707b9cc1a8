// Stand-in for the platform's project: the project-level container of one opened folder.
package com.intellij.openapi.project.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.ComponentManagerImpl;

import java.nio.file.Path;
import java.util.List;

/**
 * A project container on one absolute, normalized folder, named after the folder's last segment;
 * it counts as open and initialized from construction until dispose, while the platform's project
 * becomes initialized only after its components load.
 */
public final class ProjectImpl extends ComponentManagerImpl implements Project {
  private final Path basePath;
  private volatile boolean open = true;

  public ProjectImpl(ComponentManagerImpl application, Path basePath) {
    super(application);
    this.basePath = basePath.toAbsolutePath().normalize();
  }

  @Override
  protected String serviceExtensionPoint() {
    return "com.intellij.projectService";
  }

  /** A project keeps its settings in its .idea folder: the workspace file is workspace.xml, the project file misc.xml. */
  @Override
  protected Path stateFile(String storage) {
    String name = StoragePathMacros.WORKSPACE_FILE.equals(storage) ? "workspace.xml" : storage.isEmpty() || storage.startsWith("$") ? "misc.xml" : storage;
    return basePath.resolve(".idea").resolve(name);
  }

  @Override
  protected List<IdeaPluginDescriptorImpl.Declaration> listenerDeclarations(IdeaPluginDescriptorImpl plugin) {
    return plugin.getProjectListeners();
  }

  @Override
  protected boolean isLightServiceLevel(Service.Level[] levels) {
    return List.of(levels).contains(Service.Level.PROJECT);
  }

  @Override
  public String getName() {
    Path fileName = basePath.getFileName();
    return fileName != null ? fileName.toString() : basePath.toString();
  }

  @Override
  public String getBasePath() {
    return basePath.toString().replace('\\', '/');
  }

  @Override
  public boolean isOpen() {
    return open && !isDisposed();
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public boolean isInitialized() {
    return isOpen();
  }

  @Override
  public void dispose() {
    open = false;
    super.dispose();
  }

  @Override
  public String toString() {
    return "Project '" + getBasePath() + "'";
  }
}
