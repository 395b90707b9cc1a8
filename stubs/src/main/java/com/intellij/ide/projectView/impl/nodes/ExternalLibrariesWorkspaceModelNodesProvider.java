// Stand-in for the platform's ExternalLibrariesWorkspaceModelNodesProvider: makes the External Libraries node's child
// for a workspace-model entity of one class (registered as com.intellij.externalLibrariesWorkspaceModelNodesProvider).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface ExternalLibrariesWorkspaceModelNodesProvider<E extends WorkspaceEntity> {
  ExtensionPointName<ExternalLibrariesWorkspaceModelNodesProvider<?>> EP_NAME =
    ExtensionPointName.create("com.intellij.externalLibrariesWorkspaceModelNodesProvider");

  Class<E> getWorkspaceClass();

  /** The node for the entity, or null when it shows nothing. */
  AbstractTreeNode<?> createNode(E entity, Project project, ViewSettings settings);
}
