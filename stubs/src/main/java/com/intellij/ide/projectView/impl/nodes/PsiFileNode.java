// Stand-in for the platform's PsiFileNode: a project view node showing a PSI file (it has no children).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.List;

public class PsiFileNode extends BasePsiNode<PsiFile> {
  public PsiFileNode(Project project, PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<AbstractTreeNode<?>> getChildrenImpl() {
    return List.of();
  }

  @Override
  protected void updateImpl(PresentationData data) {
    PsiFile file = getValue();
    // Only the name is set in this stub, while the platform's node also gives the file's icon.
    data.setPresentableText(file == null ? "" : file.getName());
  }

  @Override
  public String toString() {
    PsiFile file = getValue();
    return file == null ? "" : file.getName();
  }
}
