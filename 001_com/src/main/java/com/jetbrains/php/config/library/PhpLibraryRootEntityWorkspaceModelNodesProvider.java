/*
 * Builds the project-view node for a PhpLibraryRootEntity under external libraries. createNode
 * turns the entity's root URLs into virtual files and wraps them in a
 * PhpExternalLibrariesNodePatcher.NodeToIncludeIntoPhpLibrariesNode, or returns null when there is
 * nothing to show.
 */
package com.jetbrains.php.config.library;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLibraryRootEntityWorkspaceModelNodesProvider implements ExternalLibrariesWorkspaceModelNodesProvider<PhpLibraryRootEntity> {
  @Override
  public @NotNull Class<PhpLibraryRootEntity> getWorkspaceClass() {
    return PhpLibraryRootEntity.class;
  }

  @Override
  public @Nullable AbstractTreeNode<?> createNode(@NotNull PhpLibraryRootEntity entity, @NotNull Project project, ViewSettings settings) {
    List<VirtualFileUrl> urls = entity.getRoots();
    // No URLs means no node at all, rather than an empty one.
    if (urls.isEmpty()) {
      return null;
    }
    // mapNotNull drops URLs that resolve to no file, such as a root deleted from disk. With three
    // URLs of which two still exist, the node gets just those two; if none resolve, the next check
    // returns null.
    List<VirtualFile> roots = ContainerUtil.mapNotNull(urls, VirtualFileUrls::getVirtualFile);
    if (roots.isEmpty()) {
      return null;
    }

    return new PhpExternalLibrariesNodePatcher.NodeToIncludeIntoPhpLibrariesNode(project, roots, "PhpLibraryRootsFromEntity", settings);
  }
}
