package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Callee tree: each child node is a function or method that the parent node's function calls (a constructor for a
 * {@code new}), once however often it is called, in the order of the first calls. With the "This Class" scope only
 * the methods of the base method's class are shown.
 */
public class PhpCalleeMethodsTreeStructure extends HierarchyTreeStructure {
  private final String myScopeType;

  public PhpCalleeMethodsTreeStructure(Project project, Function function, String scopeType) {
    super(project, new PhpCallHierarchyNodeDescriptor(project, null, function, true, false));
    myScopeType = scopeType;
  }

  @Override
  protected Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PhpPsiElement enclosingElement = ((PhpCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    if (!(enclosingElement instanceof Function function)) return ArrayUtilRt.EMPTY_OBJECT_ARRAY;

    PhpClass thisClass = null;
    // The class filter applies only when the base is a method. Classes are compared by identity.
    if ("This Class".equals(myScopeType) && getBaseDescriptor().getPsiElement() instanceof Method baseMethod) {
      thisClass = baseMethod.getContainingClass();
    }

    // Keeps the order of first calls. Repeated calls to a callee raise its node's count instead of
    // adding nodes.
    Map<Function, PhpCallHierarchyNodeDescriptor> calleeToDescriptor = new LinkedHashMap<>();
    // This finds every descendant call, including calls in closures inside the function. Calls
    // whose target does not resolve, or whose class yields no constructor, are skipped.
    for (PsiElement call : PsiTreeUtil.findChildrenOfAnyType(function, FunctionReference.class, NewExpression.class)) {
      Function callee = resolveCallee(call);
      if (callee == null || thisClass != null && !(callee instanceof Method method && method.getContainingClass() == thisClass)) continue;
      PhpCallHierarchyNodeDescriptor d = calleeToDescriptor.get(callee);
      if (d == null) {
        calleeToDescriptor.put(callee, new PhpCallHierarchyNodeDescriptor(myProject, descriptor, callee, false, false));
      }
      else {
        d.incrementUsageCount();
      }
    }
    return calleeToDescriptor.values().toArray();
  }

  /** The function or method a call calls: what a function or method reference resolves to, a new expression's constructor. */
  private static @Nullable Function resolveCallee(@NotNull PsiElement call) {
    if (call instanceof FunctionReference reference) {
      return reference.resolve() instanceof Function function ? function : null;
    }
    // The cast holds because only FunctionReference and NewExpression elements are passed in.
    ClassReference classReference = ((NewExpression)call).getClassReference();
    return classReference != null && classReference.resolve() instanceof PhpClass phpClass ? phpClass.getConstructor() : null;
  }

  @Override
  public boolean isAlwaysShowPlus() {
    // Nodes always show an expand sign, because children are found only when a node is expanded.
    return true;
  }
}
