/*
 * Builds the tree for a PHP method hierarchy view. The constructor builds a single chain of
 * ancestor class nodes ending at the method's own class, and that class node becomes the base
 * element. Children below any node are then built lazily from direct subclasses, optionally
 * pruning branches where the method is never implemented. The method is held through a smart
 * pointer, so every later lookup can see null once the PSI goes away.
 */
package com.jetbrains.php.hierarchy.method;

import com.intellij.ide.hierarchy.HierarchyBrowserManager;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodHierarchyTreeStructure extends HierarchyTreeStructure {

  /**
   * Read through getBaseMethod; it yields null after the element is invalidated.
   */
  private final SmartPsiElementPointer<Method> myMethod;

  public PhpMethodHierarchyTreeStructure(Project project, final Method method) {
    super(project, null);
    // The base descriptor must exist before setBaseElement, so the ancestor chain is built first.
    myBaseDescriptor = buildHierarchyElement(project, method);
    ((PhpMethodHierarchyNodeDescriptor) myBaseDescriptor).setTreeStructure(this);
    myMethod = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(method);
    setBaseElement(myBaseDescriptor);
  }

  private HierarchyNodeDescriptor buildHierarchyElement(
    Project project, Method method) {
    // The starting class may be an implemented interface rather than the containing class; see
    // findSuitableBaseClass.
    PhpClass baseClass = findSuitableBaseClass(method);

    HierarchyNodeDescriptor descriptor = null;
    final ArrayList<PhpClass> allBases = getDirectSuperClasses(baseClass);
    final PhpClass methodClass = method.getContainingClass();
    if (!baseClass.equals(methodClass)) {
      allBases.add(0, baseClass);
    }
    // remove all classes that are above last method redeclaration
    for (int i = allBases.size() - 1; i >= 0; i--) {
      PhpClass psiClass = allBases.get(i);
      if (PhpHierarchyUtils.findBaseMethodInClass(method, psiClass, false) != null) {
        break;
      }
      allBases.remove(i);
    }

    // Walks from the topmost remaining class down, so each new node takes the previous one as
    // parent and becomes its only cached child, giving one linear chain.
    for (int i = allBases.size() - 1; i >= 0; i--) {
      PhpClass aClass = allBases.get(i);
      HierarchyNodeDescriptor newDescriptor = new PhpMethodHierarchyNodeDescriptor(project, descriptor, aClass, false, this);
      if (descriptor != null) {
        descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
      }
      descriptor = newDescriptor;
    }

    // The method's own class is the last link and is returned, so the view opens on it with the
    // chain above.
    final HierarchyNodeDescriptor newDescriptor = new PhpMethodHierarchyNodeDescriptor(project, descriptor, methodClass, true, this);
    if (descriptor != null) {
      descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
    }
    return newDescriptor;
  }

  /**
   * Follows one super per level, preferring the first non-interface super and falling back to the
   * first non-null one. It stops when there is no super or when a class repeats, so a cyclic
   * hierarchy cannot loop forever.
   */
  private static ArrayList<PhpClass> getDirectSuperClasses(final PhpClass aClass) {
    if (!aClass.isValid()) return new ArrayList<>();
    final ArrayList<PhpClass> superClasses = new ArrayList<>();
    PhpClass aClass1 = aClass;
    while (true) {
      PhpClass[] supers = aClass1.getSupers();
      PhpClass superKlass = null;
      for (PhpClass super1 : supers) {
        if (super1 != null && !super1.isInterface()) {
          superKlass = super1;
          break;
        }
      }
      if (superKlass == null) {
        for (PhpClass super1 : supers) {
          if (super1 != null) {
            superKlass = super1;
            break;
          }
        }
      }

      if (superKlass != null && !superClasses.contains(superKlass)) {
        superClasses.add(superKlass);
        aClass1 = superKlass;
      }
      else {
        break;
      }
    }

    return superClasses;
  }

  @Nullable
  private static PhpClass findSuitableBaseClass(final Method method) {
    PhpClass baseClass = method.getContainingClass();
    if (baseClass != null) {
      // Interfaces are tried when there are no superclasses or some superclass lacks the method
      // under a strict lookup; the first interface declaring it wins, otherwise the containing
      // class is kept.
      final Collection<PhpClass> classes = baseClass.getSuperClasses();
      if (classes.isEmpty() ||
          ContainerUtil.exists(classes, aClass -> PhpHierarchyUtils.findBaseMethodInClass(method, aClass, true) == null)) {
        final PhpClass[] interfaces = baseClass.getImplementedInterfaces();
        for (PhpClass anInterface : interfaces) {
          if (PhpHierarchyUtils.findBaseMethodInClass(method, anInterface, true) != null) {
            return anInterface;
          }
        }
      }
    }

    return baseClass;
  }

  @Nullable
  public final Method getBaseMethod() {
    return myMethod.getElement();
  }

  @Override
  protected final Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PhpClass phpClass = ((PhpMethodHierarchyNodeDescriptor)descriptor).getPhpClass();

    final Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getDirectSubclasses(phpClass);
    final ArrayList<HierarchyNodeDescriptor> descriptors = new ArrayList<>(subclasses.size());

    for (PhpClass aClass : subclasses) {
      // The project's hierarchy setting decides whether pruning happens at all.
      final boolean hideClassesWhereMethodIsNotImplemented = HierarchyBrowserManager.getInstance(myProject).getState().HIDE_CLASSES_WHERE_METHOD_NOT_IMPLEMENTED;
      if (hideClassesWhereMethodIsNotImplemented && shouldHideClass(aClass)) {
        continue;
      }

      final PhpMethodHierarchyNodeDescriptor d = new PhpMethodHierarchyNodeDescriptor(myProject, descriptor, aClass, false, this);
      descriptors.add(d);
    }

    return descriptors.toArray(HierarchyNodeDescriptor.EMPTY_ARRAY);
  }

  /**
   * Hides a class only when it lacks its own method, either has a concrete inherited method or is
   * abstract, and every direct subclass is hidden too, checked recursively. A leaf passing the
   * first two tests is hidden.
   */
  private boolean shouldHideClass(final PhpClass psiClass) {
    if (getMethod(psiClass, false) != null) {
      return false;
    }

    if (!hasBaseClassMethod(psiClass) && !psiClass.isAbstract()) {
      return false;
    }

    final Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getDirectSubclasses(psiClass);
    for (PhpClass aClass : subclasses) {
      if (!shouldHideClass(aClass)) {
        return false;
      }
    }

    return true;
  }

  private boolean hasBaseClassMethod(final PhpClass psiClass) {
    final Method baseClassMethod = getMethod(psiClass, true);
    return baseClassMethod != null && !baseClassMethod.isAbstract();
  }

  @Nullable
  private Method getMethod(PhpClass aClass, boolean strict) {
    return PhpHierarchyUtils.findBaseMethodInClass(getBaseMethod(), aClass, strict);
  }

  /**
   * Depth-first search over getSupers for an equivalent of parent; the visited set is created on
   * the first step down and stops revisiting classes on cycles.
   */
  private static boolean checkClassHasParentOfAnotherOne(PhpClass aClass, final PhpClass parent, @Nullable Set<PhpClass> visited) {
    if (visited != null && visited.contains(aClass)) return false;
    for (PhpClass superClazz : aClass.getSupers()) {
      if (superClazz != null) {
        if (superClazz.isEquivalentTo(parent)) return true;
        if (visited == null) {
          visited = new HashSet<>();
        }
        visited.add(aClass);
        if (checkClassHasParentOfAnotherOne(superClazz, parent, visited)) return true;
      }
    }
    return false;
  }

  /**
   * True when the base method's containing class is found among aClass's ancestors; false if the
   * method or its class is gone.
   */
  boolean isSuperClassForBaseClass(PhpClass aClass) {
    final Method baseMethod = getBaseMethod();
    if (baseMethod == null) return false;
    final PhpClass baseClass = baseMethod.getContainingClass();
    if (baseClass == null) return false;
    return checkClassHasParentOfAnotherOne(aClass, baseClass, null);
  }
}
