/*
 * Adjusts the project view's external-libraries tree for Composer. Under the top
 * external-libraries node it hides PHP library nodes whose every root is a Composer root. Under a
 * PHP library node it hides directory children that are Composer roots. Both paths ask the
 * Composer library service picked for the project and file, and a root counts only while that
 * service reports it is updating the library.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.library.PhpExternalLibrariesNodePatcher;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class ComposerLibrariesNodePatcher implements TreeStructureProvider, DumbAware {
  @Override
  public @NotNull Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent,
                                                         @NotNull Collection<AbstractTreeNode<?>> children,
                                                         ViewSettings settings) {
    // The top-level libraries node gets whole-library filtering; any other parent is checked for
    // being a PHP library node and is otherwise returned unchanged.
    if (parent instanceof ExternalLibrariesNode) {
      return filterPhpLibIfEmpty((ExternalLibrariesNode)parent, children);
    }

    ExternalLibrariesWorkspaceModelNode parentNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(parent);
    if (parentNode == null) return children;
    return filterComposerRoots(children, parentNode);
  }

  private static @Unmodifiable Collection<AbstractTreeNode<?>> filterPhpLibIfEmpty(ExternalLibrariesNode parent,
                                                                                   Collection<AbstractTreeNode<?>> children) {
    Project project = parent.getProject();
    // Without a project no service can be asked, so the children pass through as they are.
    if (project == null) return children;
    return ContainerUtil.filter(children, it -> !isEmptyPhpLib(it, project));
  }

  private static boolean isEmptyPhpLib(AbstractTreeNode<?> node, Project project) {
    ExternalLibrariesWorkspaceModelNode libraryNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(node);
    if (libraryNode == null) return false;
    // When Composer library updating is off, no library counts as empty and none is hidden.
    if (!ComposerDataService.getInstance(project).isUpdateLibrary()) return false;
    // A library with no roots never reaches a false return, so it counts as empty and is hidden.
    for (VirtualFile root : libraryNode.getRoots()) {
      // Lets a long scan of roots stop when the tree build is cancelled.
      ProgressManager.checkCanceled();
      if (!isComposerRoot(project, root)) return false;
    }
    return true;
  }

  private static @Unmodifiable @NotNull Collection<AbstractTreeNode<?>> filterComposerRoots(@NotNull Collection<AbstractTreeNode<?>> children,
                                                                                               ExternalLibrariesWorkspaceModelNode parentNode) {
    Project project = parentNode.getProject();
    if (project == null) return children;

    return ContainerUtil.filter(children, it -> !isComposerRoot(it));
  }

  private static boolean isComposerRoot(AbstractTreeNode<?> node) {
    // Only directory nodes can be Composer roots, so every other child stays visible.
    if (!(node instanceof PsiDirectoryNode)) return false;
    VirtualFile file = ((PsiDirectoryNode)node).getVirtualFile();
    return isComposerRoot(node.getProject(), file);
  }

  private static boolean isComposerRoot(Project project, @Nullable VirtualFile file) {
    // The service is chosen per project and file, and the file may be null here.
    final ComposerLibraryService composerLibraryService = ComposerLibraryServiceFactory.getInstance(project, file);
    // isRootToAdd is consulted only while the service is updating; otherwise nothing is treated as
    // a Composer root.
    if (!composerLibraryService.isUpdatingLibrary()) return false;
    return composerLibraryService.isRootToAdd(file);
  }
}
