// Stand-in for the platform's SourceRootEntity: a workspace-model entity of the project model. This host keeps its project model
// in ModuleManager/ModuleRootManager, not in the workspace model, so no such entity is ever stored (changes of them
// are never reported).
package com.intellij.platform.workspace.jps.entities;

import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface SourceRootEntity extends WorkspaceEntity {
}
