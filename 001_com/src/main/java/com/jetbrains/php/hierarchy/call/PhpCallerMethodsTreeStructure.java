/*
 * Computes the callers of a PHP function or method for the call hierarchy tree. A node's children
 * come from a reference search over its function plus same-named own methods of its super classes,
 * within a scope chosen from the scope type name. References are filtered and then grouped by the
 * element that encloses them, so each caller appears once with a usage count and its references
 * attached.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.scope.packageSet.NamedScope;
import com.intellij.psi.search.scope.packageSet.NamedScopesHolder;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpCallerMethodsTreeStructure extends HierarchyTreeStructure {
  /**
   * Scope type name from the browser; it is compared against fixed names, and otherwise looked up
   * as a named scope.
   */
  private final String myScopeType;

  public PhpCallerMethodsTreeStructure(final Project project, final Function method, final String scopeType) {
    super(project, new PhpCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  @Override
  protected Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PhpPsiElement enclosingElement = ((PhpCallHierarchyNodeDescriptor) descriptor).getEnclosingElement();
    if (enclosingElement instanceof Function) {
      // The default covers the whole project with libraries and is kept when a named scope lookup
      // finds nothing.
      SearchScope searchScope = GlobalSearchScope.allScope(myProject);

      if ("This Class".equals(myScopeType)) {
        // The This Class scope is taken from the root method, not the node being expanded, so
        // every level of the tree searches only the root's class.
        Function baseMethod = (Function) ((PhpCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
        if (baseMethod instanceof Method) {
          PhpClass aClass = ((Method) baseMethod).getContainingClass();
          // A method without a containing class gets an empty scope and so no callers; a plain
          // function keeps the global scope.
          searchScope = aClass == null ? GlobalSearchScope.EMPTY_SCOPE : new LocalSearchScope(aClass);
        }
      }
      else if ("Production".equals(myScopeType)) {
        searchScope = GlobalSearchScopesCore.projectProductionScope(myProject);
      }
      else if ("Test".equals(myScopeType)) {
        searchScope = GlobalSearchScopesCore.projectTestScope(myProject);
      }
      else {
        final NamedScope namedScope = NamedScopesHolder.getScope(myProject, myScopeType);
        if (namedScope != null) searchScope = GlobalSearchScopesCore.filterScope(myProject, namedScope);
      }

      // Keyed by the element enclosing each reference, so several calls from one caller collapse
      // into a single node.
      final Map<PhpPsiElement, PhpCallHierarchyNodeDescriptor> methodToDescriptorMap = new HashMap<>();
      // For Foo::run overriding Base::run, references to both are searched, so a call through a
      // Base-typed receiver also counts as a caller.
      Collection<Function> methods = getOverriddenMethods((Function)enclosingElement);

      for (Function method : methods) {
        ReferencesSearch.search(method, searchScope, true).forEach((PsiReference reference) -> {
          // Returning true skips this reference and keeps the search going.
          if (reference.getElement().getParent() instanceof Function) {
            return true;
          }
          // An unqualified method call is skipped, and a parent:: call is skipped when its
          // resolved class passes PhpClassHierarchyUtils.isSuperClass against the expanded
          // method's containing class.
          if (enclosingElement instanceof Method && reference instanceof MethodReference) {
            PhpExpression phpReference = ((MethodReference)reference).getClassReference();
            if (phpReference == null) {
              return true;
            }

            ClassReference classOwner = null;
            if (phpReference instanceof ClassReference) {
              classOwner = (ClassReference)phpReference;
            }
            else if (phpReference instanceof PhpReference) {
              PsiElement resolveResult = ((PhpReference)phpReference).resolve();
              if (resolveResult instanceof ClassReference) {
                classOwner = (ClassReference)resolveResult;
              }
            }
            if (classOwner != null && "parent".equals(classOwner.getText())) {
              PsiElement resolveResult = classOwner.resolve();
              if (resolveResult instanceof PhpClass) {
                PhpClass superClass = (PhpClass)resolveResult;
                PhpClass methodClass = ((Method)enclosingElement).getContainingClass();
                if (methodClass != null && PhpClassHierarchyUtils.isSuperClass(superClass, methodClass, false)) {
                  return true;
                }
              }
            }
          }

          // The parent is read from the reference itself, so references that are not PSI elements
          // are skipped.
          if (!(reference instanceof PsiElement)) return true;

          final PsiElement parent = ((PsiElement)reference).getParent();
          // Inside a new expression only the class reference child is kept, such as Foo in new
          // Foo(); any other reference there is skipped.
          if (parent instanceof NewExpression && PhpPsiUtil.getChildOfType(parent, PhpElementTypes.CLASS_REFERENCE) != reference) {
            return true;
          }

          final PsiElement element = reference.getElement();
          PhpPsiElement key = PhpCallHierarchyNodeDescriptor.getEnclosingElement(element);
          // References with no enclosing element cannot be grouped and are dropped.
          if (key == null) return true;
          PhpCallHierarchyNodeDescriptor d = methodToDescriptorMap.get(key);
          if (d == null) {
            // The first reference from a caller creates its node; later ones only raise its usage
            // count, and every kept reference is recorded on the node.
            d = new PhpCallHierarchyNodeDescriptor(myProject, descriptor, element, false, true);
            methodToDescriptorMap.put(key, d);
          }
          else {
            d.incrementUsageCount();
          }

          d.addReference(reference);
          return true;
        });
      }

      // HashMap order is arbitrary; display order comes from the browser's comparator.
      return ArrayUtil.toObjectArray(methodToDescriptorMap.values());
    }

    // A node that is not a function has no callers.
    return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
  }

  private static Collection<Function> getOverriddenMethods(Function function) {
    // The function itself is always first in the result, even when it has no super classes.
    Collection<Function> result = new SmartList<>(function);

    if (function instanceof Method) {
      Method method = (Method)function;
      PhpClass phpClass = method.getContainingClass();

      String methodName = method.getName();

      if (phpClass != null) {
        // Each super class's own methods are matched with PhpLangUtil.equalsMethodNames, and every
        // match is added.
        List<PhpClass> superClasses = PhpHierarchyUtils.findSuperClassesForMethod(phpClass, method);

        for (PhpClass superClass : superClasses) {
          Method[] superMethods = superClass.getOwnMethods();
          for (Method superMethod : superMethods) {
            if (PhpLangUtil.equalsMethodNames(methodName, superMethod.getName())) {
              result.add(superMethod);
            }
          }
        }
      }
    }

    return result;
  }

  @Override
  public boolean isAlwaysShowPlus() {
    // Nodes always show an expand marker, even before their children are built.
    return true;
  }
}
