// Stand-in for the platform's PsiFileNode: a project view node showing a PSI file (it has no children).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.List;

public class PsiFileNode extends AbstractTreeNode<PsiFile> {
  public PsiFileNode(Project project, PsiFile value) {
    super(project, value);
  }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    return List.of();
  }

  public VirtualFile getVirtualFile() {
    PsiFile file = getValue();
    return file == null ? null : file.getVirtualFile();
  }

  @Override
  public String toString() {
    PsiFile file = getValue();
    return file == null ? "" : file.getName();
  }
}
