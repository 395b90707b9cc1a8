/*
 * Gives the project view one external-libraries node for each include-path entity: the entity's
 * URLs are resolved to files and wrapped in a node meant for inclusion in the PHP libraries node.
 */
package com.jetbrains.php.config.library;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIncludePathWorkspaceModelNodesProvider implements ExternalLibrariesWorkspaceModelNodesProvider<PhpIncludePathsEntity> {
  @Override
  public @NotNull Class<PhpIncludePathsEntity> getWorkspaceClass() {
    return PhpIncludePathsEntity.class;
  }

  @Override
  public @Nullable AbstractTreeNode<?> createNode(@NotNull PhpIncludePathsEntity entity, @NotNull Project project, ViewSettings settings) {
    Collection<VirtualFile> roots = PhpIncludePathManager.getIncludePaths(entity);
    // An entity whose URLs resolve to no existing files gets no node, so an empty or unresolved
    // include path adds nothing to the tree.
    if (roots.isEmpty()) return null;
    return new PhpExternalLibrariesNodePatcher.NodeToIncludeIntoPhpLibrariesNode(
      project, roots, "PhpIncludedPathsLibFromEntity", settings);
  }
}
