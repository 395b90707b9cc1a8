/*
 * Reshapes the External Libraries part of the project tree. When the parent is the external
 * libraries node, its NodeToIncludeIntoPhpLibrariesNode children are merged into one node named
 * "PHP" that holds all their roots. Elsewhere, when PlatformUtils.isPhpStorm() is true, each
 * external libraries node is replaced by a subclass that opens the PHP configuration on
 * navigation. getAsPhpLibraryNode lets callers recognise the merged node by its name and type.
 */
package com.jetbrains.php.config.library;

import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.NavigatableWithText;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.phar.PharFileSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExternalLibrariesNodePatcher implements TreeStructureProvider, DumbAware {

  @Override
  public @NotNull Collection<AbstractTreeNode<?>> modify(
    @NotNull AbstractTreeNode<?> parent,
    @NotNull Collection<AbstractTreeNode<?>> children,
    ViewSettings settings
  ) {
    // Children of the external libraries node are merged; this branch is taken before the product
    // check, so merging happens in every IDE.
    if (parent instanceof ExternalLibrariesNode) {
      return unifyNodesUnderPHPNode(children, parent.getProject(), settings);
    }
    else if (PlatformUtils.isPhpStorm()) {
      // Order is kept; only ExternalLibrariesNode instances are swapped, built with the same
      // project and settings.
      return ContainerUtil.map(children, node -> {
        if (node instanceof ExternalLibrariesNode) {
          return new PatchedExternalLibrariesNode(node.getProject(), ((ExternalLibrariesNode)node).getSettings());
        }
        else {
          return node;
        }
      });
    }
    return children;
  }

  private static Collection<AbstractTreeNode<?>> unifyNodesUnderPHPNode(
    Collection<AbstractTreeNode<?>> children,
    Project project,
    ViewSettings settings
  ) {
    List<NodeToIncludeIntoPhpLibrariesNode> nodesToMerge = new ArrayList<>();
    List<AbstractTreeNode<?>> filteredChildren = new ArrayList<>(children.size());
    // Splits children into marker nodes to merge and all others, keeping the original order in
    // each list.
    for (AbstractTreeNode<?> child : children) {
      if (child instanceof NodeToIncludeIntoPhpLibrariesNode) {
        nodesToMerge.add((NodeToIncludeIntoPhpLibrariesNode)child);
      }
      else {
        filteredChildren.add(child);
      }
    }

    // With no marker nodes, the input collection is returned unchanged.
    if (nodesToMerge.isEmpty()) {
      return children;
    }
    else {
      // Roots are concatenated in node order without removing duplicates.
      List<VirtualFile> roots = new ArrayList<>();
      for (NodeToIncludeIntoPhpLibrariesNode node : nodesToMerge) {
        roots.addAll(node.getRoots());
      }
      ExternalLibrariesWorkspaceModelNode node = new PhpLibrariesNode(project, roots, settings, nodesToMerge);
      List<AbstractTreeNode<?>> result = new ArrayList<>(filteredChildren);
      // The merged node always comes after the remaining children.
      result.add(node);
      return result;
    }
  }

  /**
   * Any ExternalLibrariesWorkspaceModelNode named "PHP" qualifies; other nodes, or a "PHP" node of
   * another type, give null.
   */
  public static @Nullable ExternalLibrariesWorkspaceModelNode getAsPhpLibraryNode(AbstractTreeNode<?> node) {
    if ("PHP".equals(node.getName())) {
      return ObjectUtils.tryCast(node, ExternalLibrariesWorkspaceModelNode.class);
    }
    else {
      return null;
    }
  }

  /**
   * Always navigable, and navigating opens the PHP configuration, for which the navigate action
   * shows its text.
   */
  private static class PatchedExternalLibrariesNode extends ExternalLibrariesNode implements NavigatableWithText {
    PatchedExternalLibrariesNode(Project project, ViewSettings viewSettings) {
      super(project, viewSettings);
    }

    @Override
    public boolean canNavigate() {
      return true;
    }

    @Override
    public void navigate(boolean requestFocus) {
      openSettings(myProject);
    }

    @Override
    public String getNavigateActionText(boolean focusEditor) {
      return PhpBundle.message("configure.php.include.paths");
    }
  }

  /**
   * Marker type with no behaviour of its own; modify uses it to pick which library nodes go into
   * the merged "PHP" node.
   */
  public static class NodeToIncludeIntoPhpLibrariesNode extends ExternalLibrariesWorkspaceModelNode {
    public NodeToIncludeIntoPhpLibrariesNode(
      @NotNull Project project,
      @NotNull Collection<VirtualFile> roots,
      @Nls @NotNull String libraryName,
      ViewSettings settings
    ) {
      super(project, roots, libraryName, settings);
    }
  }

  private static class PhpLibrariesNode extends ExternalLibrariesWorkspaceModelNode implements NavigatableWithText {
    private final List<NodeToIncludeIntoPhpLibrariesNode> myNodes;

    private PhpLibrariesNode(
      @NotNull Project project,
      @NotNull Collection<VirtualFile> roots,
      ViewSettings settings,
      List<NodeToIncludeIntoPhpLibrariesNode> nodesToMerge
    ) {
      // The name "PHP" set here is what getAsPhpLibraryNode matches on.
      super(project, roots, Collections.emptyList(), "PHP", AllIcons.Nodes.PpLibFolder, settings);
      myNodes = nodesToMerge;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      // An entry inside a phar is replaced by its local file, so it is checked against roots on
      // the local file system.
      if (file.getFileSystem() == PharFileSystem.getInstance()) {
        file = VfsUtil.getLocalFile(file);
      }

      // A file under one of the merged roots is contained even if it is also in project content.
      if (super.contains(file)) {
        return true;
      }

      Project localProject = getProject();
      if (localProject != null) {
        ProjectFileIndex index = ProjectRootManager.getInstance(localProject).getFileIndex();
        // Files in project content are not claimed through the merged nodes below, even when a
        // merged node would accept them.
        if (index.isInContent(file)) {
          return false;
        }
      }

      // Fallback: the file belongs here if any original merged node contains it.
      for (NodeToIncludeIntoPhpLibrariesNode node : myNodes) {
        if (node.contains(file)) {
          return true;
        }
      }

      return false;
    }

    @Override
    public boolean canNavigate() {
      // Navigation to settings is offered only when PlatformUtils.isPhpStorm() is true; navigate
      // itself has no such check.
      return PlatformUtils.isPhpStorm();
    }

    @Override
    public void navigate(boolean requestFocus) {
      openSettings(getProject());
    }

    @Override
    public String getNavigateActionText(boolean focusEditor) {
      return PhpBundle.message("configure.php.include.paths");
    }
  }

  /**
   * Shared by both navigable nodes: it runs the runnable from PhpProjectConfigurable.createFix.
   */
  private static void openSettings(Project project) {
    PhpProjectConfigurable.createFix(project).run();
  }
}
