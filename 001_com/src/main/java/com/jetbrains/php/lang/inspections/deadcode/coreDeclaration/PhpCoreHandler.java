/*
 * Bit-flag hashes let dead-code analysis decide whether methods of PHP core types are reached
 * implicitly. Usage bits come from statement shapes: array access, foreach, count, isset, unset
 * and empty. Several usages combine by OR. The static helpers go through the registered
 * extensions, OR-ing usage hashes from every accepting handler but taking the declaration hash and
 * provider from the first accepting one only.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;

import one.util.streamex.IntStreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This API intended for PHP internal/core types support.
 * Implementations are registered through {@link #EP_NAME} and contribute usage hashes
 * for PHP elements and core declaration hashes for classes.
 *
 * {@link #accepts(PhpRefClass, PhpRefMethod)} selects the handler responsible for a class method,
 * {@link #getClassHash(PhpRefClass)} provides the core declaration hash of an accepted class and
 * {@link #getHash(PhpPsiElement, PhpPsiElement)} provides the usage hash of a statement.
 *
 * A method is considered used when its hash intersects the used hash, see {@link #isMethodUsed(int, int)}.
 * */
@ApiStatus.Internal
public interface PhpCoreHandler {

  ExtensionPointName<PhpCoreHandler> EP_NAME = ExtensionPointName.create("com.jetbrains.php.coreMethodProvider");

  String COUNT_FUNCTION_REFERENCE = "count";

  /**
   * Usage bits, one per kind of statement, so several usages can be merged with OR into one
   * usedHash.
   */
  int ARRAY_ACCESS_SET = 0b1;
  int ARRAY_ACCESS_GET = 0b10;
  int ARRAY_FOREACH_USAGE = 0b100;
  int ARRAY_COUNT_USAGE = 0b1000;
  int ISSET_USAGE = 0b10000;
  int UNSET_USAGE = 0b100000;
  int ARRAY_EXISTS_HASH = 1 << 6;
  int ARRAY_UNSET_HASH = 1 << 7;
  int FIELDS_IMPLICITLY_USAGE_HASH = 1 << 9;

  /**
   * Class hashes form their own bit set, given to PhpRefClass.isCoreInterfacesImplemented. Their
   * values overlap the usage bits above, so the two sets must not be mixed.
   */
  int ARRAY_ACCESS_HASH = 1;
  int ARRAY_OBJECT_HASH = 2;
  int ARRAY_ITERATOR_HASH = 4;
  int ITERATOR_HASH = 8;
  int COUNTABLE_HASH = 16;
  int ITERATOR_AGGREGATE_HASH = 32;

  /**
   * With no index the result is 0. An index whose value is null means a write only, giving 1.
   * Otherwise the access is a read, and it is also a write when an assignment encloses it.
   */
  default int getArrayAccessHash(@NotNull ArrayAccessExpression accessExpression) {
    ArrayIndex index = accessExpression.getIndex();
    PhpPsiElement psiElement = accessExpression.getValue();
    if (index != null) {
      if (index.getValue() == null) {
        return ARRAY_ACCESS_SET;
      }
      // Searches ancestors of the accessed value for an AssignmentExpression, bounded by the
      // PhpScopeHolder condition. A hit yields ARRAY_ACCESS_GET | ARRAY_ACCESS_SET = 2 | 1 = 3.
      PhpPsiElement arrayAccessContext = PhpPsiUtil.getParentByCondition(psiElement, AssignmentExpression.INSTANCEOF, PhpScopeHolder.INSTANCE_OF);
      if (arrayAccessContext != null) {
        return ARRAY_ACCESS_GET | ARRAY_ACCESS_SET;
      }
      return ARRAY_ACCESS_GET;
    }
    return 0;
  }

  /**
   * Either the element is the base of an array access that has an index, or the context is an
   * empty() check.
   */
  default boolean isArrayExistsContext(@NotNull PhpPsiElement context, @NotNull PhpPsiElement psiElement) {
    PsiElement elementParent = psiElement.getParent();
    boolean isArrayAccess = elementParent instanceof ArrayAccessExpression && ((ArrayAccessExpression)elementParent).getIndex() != null;
    return isArrayAccess || context instanceof PhpEmpty;
  }

  /**
   * Within an exists context, isset and empty map to ARRAY_EXISTS_HASH (64) and unset to
   * ARRAY_UNSET_HASH (128). Any other context gives 0.
   */
  default int getArrayExistsHash(@NotNull PhpPsiElement context, @NotNull PhpPsiElement element) {
    if (isArrayExistsContext(context, element)) {
      if (context instanceof PhpIsset || context instanceof PhpEmpty) {
        return ARRAY_EXISTS_HASH;
      }
      else if (context instanceof PhpUnset) {
        return ARRAY_UNSET_HASH;
      }
    }
    return 0;
  }

  /**
   * Only a foreach whose iterated array is this very element (reference equality) counts. Any
   * other statement, or a different array, gives 0.
   */
  default int getArrayForHash(@NotNull PhpPsiElement element, @NotNull PhpPsiElement forStmt) {
    if (forStmt instanceof ForeachStatement) {
      return ((ForeachStatement)forStmt).getArray() == element ? ARRAY_FOREACH_USAGE : 0;
    }
    return 0;
  }

  /**
   * True if the class implements a core interface for any given hash. With no hashes the stream is
   * empty and the result is false.
   */
  default boolean isAllowed(@NotNull PhpRefClass refClass, int... refHashes) {
    return IntStreamEx.of(refHashes).anyMatch(refClass::isCoreInterfacesImplemented);
  }

  /**
   * Each later step replaces the value rather than OR-ing into it. For an element named "count"
   * that is also a PhpIsset, the result is 16, not 8 | 16 = 24.
   */
  default int getFunctionReferenceHash(@NotNull PhpPsiElement reference) {
    int referenceHash = getCountableHash(reference);
    referenceHash = getIssetHash(reference, referenceHash);
    referenceHash = getUnsetHash(reference, referenceHash);
    return referenceHash;
  }

  default int getCountableHash(@NotNull PhpPsiElement element) {
    return COUNT_FUNCTION_REFERENCE.equals(element.getName()) ? ARRAY_COUNT_USAGE : 0;
  }

  /**
   * Returns the incoming hash unchanged when the element is not an isset.
   */
  default int getIssetHash(@NotNull PhpPsiElement element, int referenceHash) {
    return element instanceof PhpIsset ? ISSET_USAGE : referenceHash;
  }

  default int getUnsetHash(@NotNull PhpPsiElement element, int referenceHash) {
    return element instanceof PhpUnset ? UNSET_USAGE : referenceHash;
  }

  boolean accepts(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context);

  boolean accepts(@NotNull PhpRefClass refClass, @NotNull PhpRefMethod refMethod);

  boolean acceptsClass(@NotNull PhpRefClass refClass);

  /**
   * Gets usage hash {@param context} for current psi element.
   * */
  int getHash(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context);

  int getClassHash(@NotNull PhpRefClass refClass);

  boolean inferImplicitlyUsages(@NotNull PhpRefClass refClass, @NotNull String methodName);

  /**
   * Static methods
   * */
  static boolean isMethodUsed(int methodHash, int usedHash) {
    // Any shared bit marks the method used. For example, methodHash 3 (get | set) and usedHash 2
    // (get) give 3 & 2 = 2, which is greater than 0, so true.
    return (methodHash & usedHash) > 0;
  }

  /**
   * Every accepting handler adds its bits. For instance, one handler returning 4 and another
   * returning 8 give 12.
   */
  static int getCoreHash(@NotNull PhpExpression classExpression, @NotNull PhpPsiElement magicContext) {
    int hash = 0;
    for (PhpCoreHandler handler : EP_NAME.getExtensions()) {
      if (handler.accepts(classExpression, magicContext)) {
        hash |= handler.getHash(classExpression, magicContext);
      }
    }
    return hash;
  }

  /**
   * Stops at the first accepting handler in extension order, so later handlers for the same class
   * are never asked. The result is 0 when none accepts.
   */
  static int getCoreDeclarationHash(@NotNull PhpRefClass refClass) {
    for (PhpCoreHandler handler : EP_NAME.getExtensions()) {
      if (handler.acceptsClass(refClass)) {
        return handler.getClassHash(refClass);
      }
    }
    return 0;
  }

  /**
   * Returns null when no registered handler accepts the class and method pair.
   */
  static @Nullable PhpCoreHandler getCoreDeclarationProvider(@NotNull PhpRefClass refClass, @NotNull PhpRefMethod refMethod) {
    return ContainerUtil.find(EP_NAME.getExtensions(), handler -> handler.accepts(refClass, refMethod));
  }
}
