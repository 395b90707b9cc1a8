/*
 * Builds a single method hierarchy tree for a PHP method. createTrees registers one tree under the
 * method type name, and createHierarchyTreeStructure builds a structure only for that name.
 * getElementFromDescriptor maps a node back to its class's own declaration of the base method's
 * name, or to the class when there is none. The shared PHP hierarchy comparator orders the nodes.
 */
package com.jetbrains.php.hierarchy.method;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.MethodHierarchyBrowserBase;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import java.util.Comparator;
import java.util.Map;

/**
 * Method hierarchy view for PHP methods: the classes above the method's class that declare it, the class, and its
 * subclasses, each with what it does with the method.
 */
public class PhpMethodHierarchyBrowser extends MethodHierarchyBrowserBase {
  public PhpMethodHierarchyBrowser(Project project, PsiElement method) {
    super(project, method);
  }

  @Override
  protected void createTrees(@NotNull Map<? super String, ? super JTree> trees) {
    trees.put(getMethodType(), createTree(false));
  }

  @Override
  protected boolean isApplicableElement(@NotNull PsiElement element) {
    // Only methods can be the base of this hierarchy.
    return element instanceof Method;
  }

  @Override
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
    // Any other type name yields null.
    return getMethodType().equals(typeName) ? new PhpMethodHierarchyTreeStructure(myProject, (Method)psiElement) : null;
  }

  @Override
  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    // Nodes of any other descriptor type map to no element.
    if (!(descriptor instanceof PhpMethodHierarchyNodeDescriptor node)) return null;
    PhpClass phpClass = node.getPhpClass();
    // findOwnMethodByName looks only at methods the class declares itself, so a class that
    // inherits the method without overriding it maps to the class. For example, with base
    // Foo::run, a node for class Bar that declares run gives Bar::run.
    Method method = phpClass != null && getHierarchyBase() instanceof Method base ? phpClass.findOwnMethodByName(base.getName()) : null;
    return method != null ? method : phpClass;
  }

  @Override
  protected Comparator<NodeDescriptor<?>> getComparator() {
    return PhpHierarchyUtils.getComparator(myProject);
  }
}
