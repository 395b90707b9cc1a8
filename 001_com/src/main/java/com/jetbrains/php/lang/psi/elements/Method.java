/*
 * Declares a PHP method: a Function that is also a class member, with access, static, final and
 * abstract flags and a method kind.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.util.ArrayFactory;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import java.util.Collection;

/**
 * PSI of PHP: Method.
 */
public interface Method extends Function, PhpClassMember {
  Method[] EMPTY = new Method[0];
  /**
   * A count of 0 returns the shared EMPTY array; any other count allocates a new array.
   */
  ArrayFactory<Method> ARRAY_FACTORY = count -> count == 0 ? EMPTY : new Method[count];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Method;

  PhpModifier.Access getAccess();

  MethodType getMethodType(boolean allowAmbiguity);

  boolean isStatic();

  Collection<String> getDocExceptions();

  boolean isFinal();

  boolean isAbstract();

  enum MethodType {
    REGULAR_METHOD, CONSTRUCTOR, PROPERTY_HOOK, UNDEFINED
  }
}
