// Stand-in for the platform's BasePsiNode: a project view node showing a PSI element; its children and presentation
// come from the subclass (a deprecated element's text is struck out); navigating opens the element's file at it.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import java.util.Collection;
import java.util.List;

public abstract class BasePsiNode<T extends PsiElement> extends ProjectViewNode<T> {
  protected BasePsiNode(Project project, T value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  /** The node's children, null for none. */
  protected abstract Collection<AbstractTreeNode<?>> getChildrenImpl();

  protected abstract void updateImpl(PresentationData data);

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    Collection<AbstractTreeNode<?>> children = getChildrenImpl();
    return children == null ? List.of() : children;
  }

  @Override
  protected void update(PresentationData presentation) {
    updateImpl(presentation);
    if (isDeprecated()) presentation.setAttributesKey(CodeInsightColors.DEPRECATED_ATTRIBUTES);
  }

  protected boolean isDeprecated() {
    return false;
  }

  @Override
  public VirtualFile getVirtualFile() {
    T value = getValue();
    return value == null ? null : PsiUtilCore.getVirtualFile(value);
  }

  @Override
  public boolean contains(VirtualFile file) {
    return file != null && file.equals(getVirtualFile());
  }

  /** Whether a double click opens the node rather than navigating to it. */
  public boolean expandOnDoubleClick() {
    return true;
  }

  @Override
  public boolean canNavigate() {
    return getValue() != null;
  }

  public void navigate(boolean requestFocus, boolean preserveState) {
    if (getValue() != null) NavigationUtil.openFileWithPsiElement(getValue(), true, requestFocus);
  }

  @Override
  public void navigate(boolean requestFocus) {
    navigate(requestFocus, false);
  }
}
