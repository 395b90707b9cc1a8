package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The type hierarchy of a PHP class: the chain of its superclasses from the topmost down to it, then its subtypes
 * below it.
 */
public class PhpTypeHierarchyTreeStructure extends PhpSubtypesHierarchyTreeStructure {
  public PhpTypeHierarchyTreeStructure(Project project, PhpClass phpClass) {
    super(project, buildChain(project, phpClass));
    // Sets the base with its parent chain in place, so the superclasses appear above it.
    setBaseElement(myBaseDescriptor);
  }

  /** The name of the type hierarchy view. */
  public static String getType() {
    return "Class";
  }

  /** The class's descriptor, under the descriptors of its superclasses, each holding only the next one down. */
  private static HierarchyNodeDescriptor buildChain(Project project, PhpClass phpClass) {
    List<PhpClass> supers = new ArrayList<>();
    // Stops at the top, at a class already seen, or when the chain comes back to the class, so a
    // cyclic extends chain ends. add(0) puts the topmost first. For C extends B extends A, the
    // list is [A, B].
    for (PhpClass s = phpClass.getSuperClass(); s != null && !supers.contains(s) && s != phpClass; s = s.getSuperClass()) supers.add(0, s);
    HierarchyNodeDescriptor parent = null;
    for (PhpClass s : supers) {
      HierarchyNodeDescriptor descriptor = new PhpTypeHierarchyNodeDescriptor(project, parent, s, false);
      // Each superclass caches its one child, so only the path down to the class is shown, not the
      // superclass's other subclasses.
      if (parent != null) parent.setCachedChildren(new Object[]{descriptor});
      parent = descriptor;
    }
    HierarchyNodeDescriptor base = new PhpTypeHierarchyNodeDescriptor(project, parent, phpClass, true);
    if (parent != null) parent.setCachedChildren(new Object[]{base});
    return base;
  }
}
