// Stand-in for the platform's PsiFileNode: a project view node showing a PSI file (it has no children).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.List;

public class PsiFileNode extends ProjectViewNode<PsiFile> {
  public PsiFileNode(Project project, PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    return getChildrenImpl();
  }

  public Collection<AbstractTreeNode<?>> getChildrenImpl() {
    return List.of();
  }

  @Override
  public VirtualFile getVirtualFile() {
    PsiFile file = getValue();
    return file == null ? null : file.getVirtualFile();
  }

  @Override
  public boolean contains(VirtualFile file) {
    return file != null && file.equals(getVirtualFile());
  }

  @Override
  protected void update(PresentationData presentation) {
    updateImpl(presentation);
  }

  protected void updateImpl(PresentationData data) {
    PsiFile file = getValue();
    data.setPresentableText(file == null ? "" : file.getName());
  }

  @Override
  public String toString() {
    PsiFile file = getValue();
    return file == null ? "" : file.getName();
  }
}
