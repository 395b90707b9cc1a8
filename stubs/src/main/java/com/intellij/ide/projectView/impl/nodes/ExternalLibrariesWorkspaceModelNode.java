// Stand-in for the platform's ExternalLibrariesWorkspaceModelNode: a library under "External Libraries" made from
// workspace-model entities, showing its roots (a folder root as its folder node, a file root as its file node).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExternalLibrariesWorkspaceModelNode extends ProjectViewNode<String> {
  private final Collection<VirtualFile> myRoots;
  private final Collection<VirtualFile> myExcludedRoots;
  private final Icon myIcon;

  public ExternalLibrariesWorkspaceModelNode(Project project, Collection<VirtualFile> roots, Collection<VirtualFile> excludedRoots,
                                             String name, Icon icon, ViewSettings settings) {
    super(project, name, settings);
    myRoots = roots;
    myExcludedRoots = excludedRoots;
    myIcon = icon;
  }

  public ExternalLibrariesWorkspaceModelNode(Project project, Collection<VirtualFile> roots, String name, ViewSettings settings) {
    this(project, roots, List.of(), name, null, settings);
  }

  public Collection<VirtualFile> getRoots() {
    return myRoots;
  }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    List<AbstractTreeNode<?>> children = new ArrayList<>();
    PsiManager manager = PsiManager.getInstance(myProject);
    for (VirtualFile root : myRoots) {
      if (!root.isValid()) continue;
      if (root.isDirectory()) {
        PsiDirectory directory = manager.findDirectory(root);
        if (directory != null) children.add(new PsiDirectoryNode(myProject, directory, getSettings()));
      }
      else {
        PsiFile file = manager.findFile(root);
        if (file != null) children.add(new PsiFileNode(myProject, file, getSettings()));
      }
    }
    return children;
  }

  @Override
  public boolean contains(VirtualFile file) {
    for (VirtualFile excluded : myExcludedRoots) {
      if (VfsUtilCore.isAncestor(excluded, file, false)) return false;
    }
    for (VirtualFile root : myRoots) {
      if (VfsUtilCore.isAncestor(root, file, false)) return true;
    }
    return false;
  }

  @Override
  protected void update(PresentationData presentation) {
    presentation.setPresentableText(getValue());
    presentation.setIcon(myIcon);
  }
}
