// Stand-in for the platform's PsiDirectoryNode: a project view node showing a folder, with its folders and files as
// children.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import java.util.Collection;

/**
 * Extends ProjectViewNode directly, where the platform's class is a BasePsiNode, so BasePsiNode's
 * navigation and deprecation marking do not apply to folders here.
 */
public class PsiDirectoryNode extends ProjectViewNode<PsiDirectory> {
  public PsiDirectoryNode(Project project, PsiDirectory value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    return ProjectViewDirectoryHelper.getInstance(getProject()).getDirectoryChildren(getValue(), getSettings(), true);
  }

  @Override
  public VirtualFile getVirtualFile() {
    return getValue().getVirtualFile();
  }

  @Override
  public boolean contains(VirtualFile file) {
    return VfsUtilCore.isAncestor(getVirtualFile(), file, false);
  }

  @Override
  protected void update(PresentationData presentation) {
    presentation.setPresentableText(getValue().getName());
  }
}
