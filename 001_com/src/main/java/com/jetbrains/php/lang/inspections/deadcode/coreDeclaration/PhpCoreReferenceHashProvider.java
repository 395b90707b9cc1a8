/*
 * Links PHP's Countable interface to dead-code analysis. A class named exactly Countable gets
 * COUNTABLE_HASH as its class flag, and its count() method counts as used when the class's
 * recorded core-method flags include the ARRAY_COUNT_USAGE bit. The two element-side methods both
 * defer to getFunctionReferenceHash on the context, so they always agree.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The core handler of Countable: a count() call (and isset/unset) on an object is a use of its count() method.
 */
public final class PhpCoreReferenceHashProvider implements PhpCoreHandler {
  private static final String COUNTABLE = "Countable";
  private static final String COUNT_METHOD = "count";

  @Override
  public boolean accepts(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    // Any positive hash means a core usage; zero or below rejects the element.
    return getFunctionReferenceHash(context) > 0;
  }

  @Override
  public int getHash(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    return getFunctionReferenceHash(context);
  }

  @Override
  public boolean inferImplicitlyUsages(@NotNull PhpRefClass refClass, @NotNull String methodName) {
    // Both halves must hold: the class is allowed for COUNTABLE_HASH, and the method is count()
    // with ARRAY_COUNT_USAGE set.
    return isAllowed(refClass, COUNTABLE_HASH) && inferCountableHashUsages(methodName, refClass.getCoreMethodsReferencedFlag());
  }

  @Override
  public boolean acceptsClass(@NotNull PhpRefClass refClass) {
    return COUNTABLE.equals(refClass.getName());
  }

  @Override
  public int getClassHash(@NotNull PhpRefClass refClass) {
    // Every other class name gives 0, meaning no class flag.
    return COUNTABLE.equals(refClass.getName()) ? COUNTABLE_HASH : 0;
  }

  @Override
  public boolean accepts(@NotNull PhpRefClass refClass, @NotNull PhpRefMethod refMethod) {
    return isAllowed(refClass, COUNTABLE_HASH) && COUNT_METHOD.equals(refMethod.getName());
  }

  /**
   * Countable's count() is used when the object was passed to count().
   */
  public static boolean inferCountableHashUsages(@NotNull String methodName, int referencesHash) {
    // Any method name other than count is never inferred used here, whatever flags are set.
    return COUNT_METHOD.equals(methodName) && PhpCoreHandler.isMethodUsed(referencesHash, ARRAY_COUNT_USAGE);
  }
}
