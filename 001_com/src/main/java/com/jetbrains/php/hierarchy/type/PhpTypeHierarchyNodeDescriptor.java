/*
 * Represents one class, interface or trait node in the type and subtypes trees. The node is
 * labelled with its fully qualified name, and update tells the tree whether that label changed on
 * refresh.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A class, interface or trait of the PHP type hierarchy, shown by its fully qualified name. */
public class PhpTypeHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  public PhpTypeHierarchyNodeDescriptor(@NotNull Project project, @Nullable HierarchyNodeDescriptor parentDescriptor, @NotNull PhpClass phpClass,
                                        boolean isBase) {
    super(project, parentDescriptor, phpClass, isBase);
  }

  public PhpClass getPhpClass() {
    return (PhpClass)getPsiElement();
  }

  @Override
  public boolean update() {
    String oldName = myName;
    myName = getPhpClass().getFQN();
    // A changed label, for example after the class moves to another namespace, returns true so the
    // tree redraws the node.
    return !myName.equals(oldName);
  }
}
