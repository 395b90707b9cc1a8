/*
 * Marks calls to the get_object_vars function as an implicit use of fields, reporting the
 * FIELDS_IMPLICITLY_USAGE_HASH bit for them. It declines every class and class method, gives a
 * class hash of 0 and infers no implicit usages.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public final class PhpCoreFieldsUsagesHashProvider implements PhpCoreHandler {

  public static final String IMPLICIT_FUNCTION_GETTER = "get_object_vars";

  @Override
  public boolean accepts(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    // The name test uses String.equals, so it is case-sensitive, and psiElement plays no part in
    // it.
    return context instanceof FunctionReference && IMPLICIT_FUNCTION_GETTER.equals(context.getName());
  }

  @Override
  public int getHash(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    return FIELDS_IMPLICITLY_USAGE_HASH;
  }

  @Override
  public boolean inferImplicitlyUsages(@NotNull PhpRefClass refClass, @NotNull String methodName) {
    return false;
  }

  @Override
  public boolean acceptsClass(@NotNull PhpRefClass refClass) {
    return false;
  }

  @Override
  public int getClassHash(@NotNull PhpRefClass refClass) {
    return 0;
  }

  @Override
  public boolean accepts(@NotNull PhpRefClass refClass, @NotNull PhpRefMethod refMethod) {
    return false;
  }
}
