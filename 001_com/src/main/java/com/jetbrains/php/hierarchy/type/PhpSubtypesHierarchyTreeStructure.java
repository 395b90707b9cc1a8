package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/** The subtypes of a PHP class or interface: its direct subclasses and implementations, each with its own below it. */
public class PhpSubtypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public PhpSubtypesHierarchyTreeStructure(Project project, PhpClass phpClass) {
    this(project, new PhpTypeHierarchyNodeDescriptor(project, null, phpClass, true));
  }

  /**
   * Lets the type hierarchy pass a base descriptor that already has its superclass chain above it.
   */
  protected PhpSubtypesHierarchyTreeStructure(Project project, HierarchyNodeDescriptor baseDescriptor) {
    super(project, baseDescriptor);
  }

  /** The name of the subtypes view. */
  public static String getType() {
    return "Subtypes";
  }

  @Override
  protected Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PhpClass phpClass = ((PhpTypeHierarchyNodeDescriptor)descriptor).getPhpClass();
    return PhpClassHierarchyUtils.getDirectSubclasses(phpClass).stream()
      .map(subclass -> new PhpTypeHierarchyNodeDescriptor(myProject, descriptor, subclass, false))
      .toArray();
  }
}
