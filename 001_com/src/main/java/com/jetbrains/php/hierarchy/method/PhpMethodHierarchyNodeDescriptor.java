package com.jetbrains.php.hierarchy.method;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class of the PHP method hierarchy, shown by its name and what it does with the method: defines it itself, inherits
 * an implementation (or is abstract, or an interface, and need not have one), or should define it (a concrete class
 * that inherits only an abstract declaration).
 */
public class PhpMethodHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  /**
   * May be null until setTreeStructure is called. Until then, update shows the bare class name.
   */
  private PhpMethodHierarchyTreeStructure myTreeStructure;

  public PhpMethodHierarchyNodeDescriptor(@NotNull Project project, @Nullable HierarchyNodeDescriptor parentDescriptor, @NotNull PhpClass aClass,
                                          boolean isBase, @Nullable PhpMethodHierarchyTreeStructure treeStructure) {
    super(project, parentDescriptor, aClass, isBase);
    myTreeStructure = treeStructure;
  }

  public void setTreeStructure(@NotNull PhpMethodHierarchyTreeStructure treeStructure) {
    myTreeStructure = treeStructure;
  }

  public PhpClass getPhpClass() {
    return (PhpClass)getPsiElement();
  }

  @Override
  public boolean update() {
    String oldName = myName;
    PhpClass phpClass = getPhpClass();
    Method baseMethod = myTreeStructure == null ? null : myTreeStructure.getBaseMethod();
    String state = "";
    if (baseMethod != null) {
      // The order matters. An own definition wins. An abstract class or interface needs no
      // implementation. A concrete class inherits only if an inherited implementation is itself
      // concrete; otherwise it shows, for example, "Foo (should define it)".
      Method own = PhpHierarchyUtils.findBaseMethodInClass(baseMethod, phpClass, false);
      Method inherited = PhpHierarchyUtils.findBaseMethodInClass(baseMethod, phpClass, true);
      if (own != null) {
        state = " (defines it)";
      }
      else if (phpClass.isAbstract() || phpClass.isInterface() || inherited != null && !inherited.isAbstract()) {
        state = " (inherits it)";
      }
      else {
        state = " (should define it)";
      }
    }
    myName = phpClass.getName() + state;
    return !myName.equals(oldName);
  }
}
