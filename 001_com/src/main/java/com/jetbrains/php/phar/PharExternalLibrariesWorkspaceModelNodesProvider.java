/*
 * Adds one External Libraries node to the Project View for each PharRootsEntity in the workspace
 * model. createNode resolves the entity's PHAR root URLs to virtual files and wraps them in a
 * PhpSyntheticLibrary named "PHARS". That library is both the node's value and its presentation.
 * PharNode is a private subclass, so isPharNode can pick out these nodes by type alone.
 */
package com.jetbrains.php.phar;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider;
import com.intellij.ide.projectView.impl.nodes.SyntheticLibraryElementNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.library.PhpSyntheticLibrary;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PharExternalLibrariesWorkspaceModelNodesProvider implements ExternalLibrariesWorkspaceModelNodesProvider<PharRootsEntity> {
  @Override
  public @NotNull Class<PharRootsEntity> getWorkspaceClass() {
    // Tells the platform which workspace entity type this provider builds nodes for.
    return PharRootsEntity.class;
  }

  @Override
  public @Nullable AbstractTreeNode<?> createNode(@NotNull PharRootsEntity entity, @NotNull Project project, ViewSettings settings) {
    // mapNotNull drops URLs that do not resolve to a VirtualFile, so the library can hold fewer
    // files than the entity has URLs.
    List<@NotNull VirtualFile> files = ContainerUtil.mapNotNull(PharRootsEntityUtil.getPharUrls(entity), (VirtualFileUrl root) -> VirtualFileUrls.getVirtualFile(root));
    // The library is also passed as the ItemPresentation, so the node shows whatever the library
    // itself presents.
    PhpSyntheticLibrary library = new PhpSyntheticLibrary(files, "PHARS", null);
    return new PharNode(project, library, library, settings);
  }

  private static class PharNode extends SyntheticLibraryElementNode {
    private PharNode(@NotNull Project project,
                     @NotNull SyntheticLibrary library,
                     @NotNull ItemPresentation itemPresentation,
                     ViewSettings settings) {
      super(project, library, itemPresentation, settings);
    }
  }

  /**
   * Only nodes created by this provider match, because PharNode is private to it.
   */
  public static boolean isPharNode(AbstractTreeNode<?> node) {
    return node instanceof PharNode;
  }
}
