/*
 * Decides whether the iteration methods of classes built on PHP's Iterator, IteratorAggregate and
 * ArrayIterator count as used without a direct call. getClassHash tags the root types with 8, 32
 * and 4, and only classes matching those values pass the other checks. accepts and getHash both
 * derive the usage-site hash from getArrayForHash. inferImplicitlyUsages applies the foreach rule
 * to Iterator classes and the fuller ArrayObject rule set to ArrayIterator and IteratorAggregate
 * classes.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpCoreArrayTraversableProvider implements PhpCoreHandler {
  private static final String ARRAY_ITERATOR = "ArrayIterator";
  private static final String ITERATOR = "Iterator";
  private static final String ITERATOR_AGGREGATE = "IteratorAggregate";
  private static final int[] ALLOWED_REF_HASHES =
    new int[]{4, 8, 32};
  private static final Set<String> ROOT_INTERFACES = Set.of(ARRAY_ITERATOR, ITERATOR, ITERATOR_AGGREGATE);
  /**
   * getIterator shares the set with the Iterator methods, so one membership test covers both
   * Iterator and IteratorAggregate.
   */
  private static final Set<String> FOREACH_METHODS = Set.of("current", "key", "next", "rewind", "valid", "getIterator");

  @Override
  public boolean accepts(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    // accepts is true exactly when getHash would return a positive value, since both make the same
    // call.
    return getArrayForHash(psiElement, context) > 0;
  }

  @Override
  public int getHash(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    return getArrayForHash(psiElement, context);
  }

  @Override
  public boolean inferImplicitlyUsages(@NotNull PhpRefClass refClass, @NotNull String methodName) {
    if (isAllowed(refClass, ALLOWED_REF_HASHES)) {
      // Iterator is checked first, so a class reporting 8 together with 4 or 32 gets only the
      // foreach rule.
      if (refClass.isCoreInterfacesImplemented(8)) {
        return inferIteratorInterfaceUsages(methodName, refClass.getCoreMethodsReferencedFlag());
      }
      else if (refClass.isCoreInterfacesImplemented(4) ||
               refClass.isCoreInterfacesImplemented(32)) {
        // These classes get the ArrayObject rules, which add the offset and countable methods to
        // the iterator ones.
        return inferArrayIteratorInterfaceUsages(methodName, refClass.getCoreMethodsReferencedFlag());
      }
    }
    return false;
  }

  @Override
  public boolean acceptsClass(@NotNull PhpRefClass refClass) {
    return ROOT_INTERFACES.contains(refClass.getName());
  }

  @Override
  public int getClassHash(@NotNull PhpRefClass refClass) {
    return switch (refClass.getName()) {
      case ARRAY_ITERATOR -> 4;
      case ITERATOR -> 8;
      case ITERATOR_AGGREGATE -> 32;
      default -> 0;
    };
  }

  @Override
  public boolean accepts(@NotNull PhpRefClass refClass, @NotNull PhpRefMethod refMethod) {
    return isAllowed(refClass, ALLOWED_REF_HASHES) &&
           FOREACH_METHODS.contains(refMethod.getName());
  }

  public static boolean inferIteratorInterfaceUsages(@NotNull String methodName, int referencesHash) {
    // A method counts as used only if it is in the foreach set and isMethodUsed holds for 4; for
    // example, valid can pass, while offsetGet always fails here.
    return FOREACH_METHODS.contains(methodName) && PhpCoreHandler.isMethodUsed(referencesHash, 4);
  }

  private static boolean inferArrayIteratorInterfaceUsages(@NotNull String methodName, int referencesHash) {
    // Delegation ends without recursion, since inferArrayObjectInterfaceUsage calls
    // inferIteratorInterfaceUsages rather than this method.
    return PhpCoreArrayAccessProvider.inferArrayObjectInterfaceUsage(methodName, referencesHash);
  }
}
