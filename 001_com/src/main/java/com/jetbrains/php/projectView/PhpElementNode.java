/*
 * Builds the project-view tree node for a PHP named element. A class node expands into child nodes
 * that are themselves PhpElementNode instances, with the same project and settings. Any other
 * element gets no children from this method. The label, icon and text attributes are copied from
 * the presentation that the structure view builds for the same element.
 */
package com.jetbrains.php.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.structureView.PhpStructureViewTreeElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpElementNode extends BasePsiNode<PhpNamedElement> {
  protected PhpElementNode(Project project, @NotNull PhpNamedElement value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
    PhpNamedElement value = getValue();
    if (value instanceof PhpClass aClass) {
      List<AbstractTreeNode<?>> result = new ArrayList<>();
      // Methods are added before fields, so each class lists its methods first and then its
      // fields.
      for (Method m : aClass.getMethods()) result.add(new PhpElementNode(myProject, m, getSettings()));
      for (Field f : aClass.getFields()) result.add(new PhpElementNode(myProject, f, getSettings()));
      return result;
    }
    // Methods, fields and other non-class values return no child collection here.
    return null;
  }

  @Override
  protected void updateImpl(@NotNull PresentationData data) {
    // The node's current text attributes key is passed in, so the structure-view presentation
    // starts from whatever attributes this node already has.
    PresentationData p =
      PhpStructureViewTreeElement.createPresentation((PsiElement)getValue(), getPresentation().getTextAttributesKey());
    data.setPresentableText(p.getPresentableText());
    data.setIcon(p.getIcon(true));
    data.setAttributesKey(p.getTextAttributesKey());
  }
}
