/*
 * Builds the PHP type hierarchy tool window for a class element. It registers two trees, one per
 * view name. When the platform asks for a view by that name, it creates the matching tree
 * structure rooted at the element. It reads the shown element back from a node descriptor and
 * sorts nodes with the shared PHP hierarchy comparator. The names returned by the two structures'
 * getType methods are the keys both for the trees and for choosing the structure, so they must
 * stay distinct.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import java.util.Comparator;
import java.util.Map;

/** Type hierarchy view for PHP classes, interfaces and traits: the type hierarchy view and the subtypes view. */
public class PhpTypeHierarchyBrowser extends HierarchyBrowserBaseEx {
  /**
   * Kept so that isInterface can inspect the element the browser was opened on.
   */
  private final PsiElement myElement;

  public PhpTypeHierarchyBrowser(Project project, PsiElement element) {
    super(project, element);
    myElement = element;
  }

  /** Whether the browser shows an interface (whose hierarchy starts with its implementations). */
  public boolean isInterface() {
    // Any element that is not a PhpClass gives false, so it never counts as an interface.
    return myElement instanceof PhpClass phpClass && phpClass.isInterface();
  }

  @Override
  protected void createTrees(@NotNull Map<? super String, ? super JTree> trees) {
    // Both trees are created with the same flag; the map key alone tells the views apart.
    trees.put(PhpTypeHierarchyTreeStructure.getType(), createTree(false));
    trees.put(PhpSubtypesHierarchyTreeStructure.getType(), createTree(false));
  }

  @Override
  protected boolean isApplicableElement(@NotNull PsiElement element) {
    return element instanceof PhpClass;
  }

  @Override
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
    // Each view name picks its own structure, and any other name gives null; the cast holds for
    // elements that pass isApplicableElement.
    if (PhpTypeHierarchyTreeStructure.getType().equals(typeName)) return new PhpTypeHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    if (PhpSubtypesHierarchyTreeStructure.getType().equals(typeName)) return new PhpSubtypesHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    return null;
  }

  @Override
  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    return descriptor.getPsiElement();
  }

  @Override
  protected Comparator<NodeDescriptor<?>> getComparator() {
    return PhpHierarchyUtils.getComparator(myProject);
  }
}
