/*
 * Adjusts project view trees for phar archives. Under the external libraries node it removes the
 * children that PharExternalLibrariesWorkspaceModelNodesProvider.isPharNode reports. Elsewhere it
 * replaces each file node for a phar file outside PharFileSystem with a PsiPharFileNode.
 * uiDataSnapshot turns a selection of those nodes into usage targets by looking up each file's
 * path in PharFileSystem and taking the matching PsiDirectory.
 */
package com.jetbrains.php.phar;

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.usages.UsageView;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public final class PharLibraryContentsTreeStructureProvider implements TreeStructureProvider, DumbAware {

  @Override
  public @Unmodifiable @NotNull Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent,
                                                                        @NotNull Collection<AbstractTreeNode<?>> children,
                                                                        ViewSettings settings) {
    Project project = parent.getProject();
    // Without a project, the children are returned unchanged.
    if (project == null) {
      return children;
    }

    if (parent instanceof ExternalLibrariesNode) {
      List<AbstractTreeNode<?>> result =
        ContainerUtil.filter(children, child -> !PharExternalLibrariesWorkspaceModelNodesProvider.isPharNode(child));
      return result;
    }

    List<AbstractTreeNode<?>> result = new ArrayList<>(children.size());
    for (AbstractTreeNode<?> child : children) {
      if (isPharRoot(child)) {
        PsiFile value = ((PsiFileNode)child).getValue();
        // A phar file node with no PSI value is dropped from the result rather than kept as a
        // plain node.
        if (value != null) {
          result.add(new PsiPharFileNode(child.getProject(), value, ((PsiFileNode)child).getSettings()));
        }
      }
      else {
        result.add(child);
      }
    }
    return result;
  }

  private static boolean isPharRoot(AbstractTreeNode<?> child) {
    if (child instanceof PsiFileNode) {
      VirtualFile file = ((PsiFileNode)child).getVirtualFile();
      return file != null &&
             PharFileType.isPhar(file) &&
             file.getFileSystem() != PharFileSystem.getInstance();
    }
    return false;
  }

  @Override
  public void uiDataSnapshot(@NotNull DataSink sink, @NotNull Collection<? extends AbstractTreeNode<?>> selection) {
    // Computed only when requested. The result is all or nothing: if any selected node is not a
    // PsiPharFileNode, has no file in PharFileSystem at its path, or has no PsiDirectory, the
    // whole value is null. The PsiManager is taken from the first node's project and reused for
    // the rest.
    sink.lazy(UsageView.USAGE_TARGETS_KEY, () -> {
      List<PsiDirectory> result = new ArrayList<>();
      PharFileSystem fs = PharFileSystem.getInstance();
      PsiManager manager = null;
      for (AbstractTreeNode<?> node : selection) {
        PsiFile psiFile = node instanceof PsiPharFileNode ?
                          ((PsiPharFileNode)node).getValue() :
                          null;
        VirtualFile virtualFile = psiFile == null ? null : psiFile.getVirtualFile();
        // The local phar file's path string is looked up in PharFileSystem, and the directory for
        // the usage target is resolved from the file found there.
        VirtualFile descriptor = virtualFile == null ? null : fs.findFileByPath(virtualFile.getPath());
        if (descriptor == null) {
          return null;
        }
        if (manager == null) {
          Project project = node.getProject();
          if (project == null) {
            return null;
          }
          manager = PsiManager.getInstance(project);
        }
        PsiDirectory directory = manager.findDirectory(descriptor);
        if (directory == null) {
          return null;
        }
        result.add(directory);
      }
      return PsiElement2UsageTargetAdapter.convert(result.toArray(PsiDirectory.EMPTY_ARRAY), true);
    });
  }
}
