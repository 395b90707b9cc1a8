// Stand-in for the platform's ProjectRootManager: the project's file index and the content and source roots of its
// modules; a roots change is told to the ModuleRootListener subscribers. The service is its ProjectRootManagerEx.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.impl.ProjectFileIndexImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class ProjectRootManager {
  protected final Project myProject;
  private final ProjectFileIndex myFileIndex;
  private long myModificationCount;

  public ProjectRootManager(Project project) {
    myProject = project;
    myFileIndex = new ProjectFileIndexImpl(project);
  }

  public static ProjectRootManager getInstance(Project project) {
    return project.getService(com.intellij.openapi.roots.ex.ProjectRootManagerEx.class);
  }

  public ProjectFileIndex getFileIndex() {
    return myFileIndex;
  }

  public VirtualFile[] getContentRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      roots.addAll(List.of(ModuleRootManager.getInstance(module).getContentRoots()));
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }

  public VirtualFile[] getContentSourceRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      roots.addAll(List.of(ModuleRootManager.getInstance(module).getSourceRoots()));
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** How many times the roots changed. */
  public long getModificationCount() {
    return myModificationCount;
  }

  /** Counts the change and tells the subscribers that the roots changed. */
  protected void rootsChanged() {
    myModificationCount++;
    ModuleRootListener publisher = myProject.getMessageBus().syncPublisher(ModuleRootListener.TOPIC);
    ModuleRootEvent event = new ModuleRootEvent(myProject);
    // Sent only after the roots have already changed, unlike the platform, which sends it before
    // the change.
    publisher.beforeRootsChange(event);
    publisher.rootsChanged(event);
  }
}
