/*
 * Decides whether a method call is one of the watched calls. The call's name is compared, ignoring
 * case, with the given names. The reference is then resolved, and the call matches if any target
 * is a method whose class FQN equals the given class name, also ignoring case.
 */
package com.jetbrains.php.restClient.guzzle;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches calls of the named methods that resolve to a method declared in the given class, trait or interface (PHP's
 * method and class names are case-insensitive).
 */
final class GuzzleCallMatcher {
  private final String myClassName;
  private final List<String> myMethodNames;

  GuzzleCallMatcher(@NotNull String className, String @NotNull ... methodNames) {
    myClassName = className;
    myMethodNames = List.of(methodNames);
  }

  boolean matches(@Nullable MethodReference methodReference) {
    if (methodReference == null) return false;
    String name = methodReference.getName();
    // Checking the name before resolving means calls with other names are never resolved.
    if (name == null || myMethodNames.stream().noneMatch(name::equalsIgnoreCase)) return false;
    // A reference may resolve to several targets, and one match is enough: of two resolved
    // methods, the call matches if either one's class is the given one.
    for (ResolveResult result : methodReference.multiResolve(false)) {
      PsiElement element = result.getElement();
      // Targets that are not methods, or methods with no containing class, count as no match.
      PhpClass containingClass = element instanceof Method ? ((Method)element).getContainingClass() : null;
      if (containingClass != null && myClassName.equalsIgnoreCase(containingClass.getFQN())) return true;
    }
    return false;
  }
}
