// Stand-in for the platform's WorkspaceModel: a project's workspace model held in memory (not saved: the entities
// of this host come from settings components that make them again on load). updateProjectModel changes it through a
// builder of the current snapshot, then tells WorkspaceModelTopics.CHANGED listeners what changed.
package com.intellij.platform.backend.workspace;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.platform.workspace.storage.ImmutableEntityStorage;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.VersionedStorageChange;
import com.intellij.platform.workspace.storage.impl.EntityStorageImpl;
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@Service(Service.Level.PROJECT)
public final class WorkspaceModel {
  private final Project myProject;
  private final VirtualFileUrlManager myUrlManager = new VirtualFileUrlManager();
  private volatile ImmutableEntityStorage mySnapshot = new EntityStorageImpl.Snapshot(List.of());

  public WorkspaceModel(Project project) {
    myProject = project;
  }

  public static WorkspaceModel getInstance(Project project) {
    return project.getService(WorkspaceModel.class);
  }

  public ImmutableEntityStorage getCurrentSnapshot() {
    return mySnapshot;
  }

  public VirtualFileUrlManager getVirtualFileUrlManager() {
    return myUrlManager;
  }

  /** Changes the model through a builder of the current snapshot; listeners hear of the change if there was one. */
  public void updateProjectModel(String description, Function1<? super MutableEntityStorage, Unit> updater) {
    // Unlike the platform, which requires updateProjectModel to run inside a write action, this
    // stub checks for none, and it ignores the description.
    VersionedStorageChange change;
    synchronized (this) {
      change = EntityStorageImpl.update(mySnapshot, updater::invoke);
      if (change.getChanges(com.intellij.platform.workspace.storage.WorkspaceEntity.class).isEmpty()) return;
      WorkspaceModelChangeListener publisher = myProject.getMessageBus().syncPublisher(WorkspaceModelTopics.CHANGED);
      publisher.beforeChanged(change);
      mySnapshot = change.getStorageAfter();
    }
    myProject.getMessageBus().syncPublisher(WorkspaceModelTopics.CHANGED).changed(change);
  }
}
