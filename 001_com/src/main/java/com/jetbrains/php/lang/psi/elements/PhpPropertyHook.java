package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import java.util.Collection;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpPropertyHook.
 */
public interface PhpPropertyHook extends Function, PhpClassMember {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpPropertyHook;

  Method.MethodType getMethodType(boolean allowAmbiguity);

  boolean isStatic();

  boolean isFinal();

  boolean isAbstract();

  PhpModifier.Access getAccess();

  boolean hasRefParams();

  @Nullable PsiElement getNameIdentifier();

  Collection<String> getDocExceptions();

  @Nullable Field getContainingField();

  @Nullable ParameterList getParameterList();

  PhpPropertyHookType getHookType();

  boolean isShort();

  enum PhpPropertyHookType {
    GET, SET
  }
}
