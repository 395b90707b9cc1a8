/*
 * Decides whether the offset methods of classes built on PHP's ArrayAccess and ArrayObject count
 * as used even without a direct call. getClassHash tags the two root types with 1 and 2, and
 * ALLOWED_REF_HASHES restricts the other checks to classes related to them. For a usage site,
 * accepts and getHash compute a hash, taking the array-access path when the context is an
 * ArrayAccessExpression. inferImplicitlyUsages reads the class's core-method reference flags and
 * maps each offset method to the flags that imply it. ArrayObject classes combine the
 * array-access, iterator and countable rules.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpCoreArrayAccessProvider implements PhpCoreHandler {
  private static final String ARRAY_ACCESS = "ArrayAccess";
  private static final String ARRAY_OBJECT = "ArrayObject";
  private static final Set<String> ROOT_INTERFACES = Set.of(ARRAY_ACCESS, ARRAY_OBJECT);
  /**
   * These are the same values getClassHash returns for ArrayAccess and ArrayObject.
   */
  private static final int[] ALLOWED_REF_HASHES =
    new int[]{1, 2};

  private static final String ARRAY_EXISTS_OFFSET = "offsetExists";
  private static final String ARRAY_GET_OFFSET = "offsetGet";
  private static final String ARRAY_SET_OFFSET = "offsetSet";
  private static final String ARRAY_UNSET_OFFSET = "offsetUnset";

  @Override
  public boolean accepts(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    if (context instanceof ArrayAccessExpression) {
      // accepts and getHash branch the same way, so accepts is true exactly when getHash would
      // return a positive value.
      return getArrayAccessHash((ArrayAccessExpression)context) > 0;
    }
    // Outside an array-access expression the helper takes the context first and the element
    // second, the reverse of this method's parameter order.
    return getArrayExistsHash(context, psiElement) > 0;
  }

  @Override
  public int getHash(@NotNull PhpPsiElement psiElement, @NotNull PhpPsiElement context) {
    if (context instanceof ArrayAccessExpression) {
      return getArrayAccessHash((ArrayAccessExpression)context);
    }
    return getArrayExistsHash(context, psiElement);
  }

  @Override
  public boolean inferImplicitlyUsages(@NotNull PhpRefClass refClass, @NotNull String methodName) {
    if (isAllowed(refClass, ALLOWED_REF_HASHES)) {
      // A class reporting both 1 and 2 takes this first branch, so only the plain array-access
      // rules apply to it.
      if (refClass.isCoreInterfacesImplemented(1)) {
        return inferArrayAccessInterfaceUsage(methodName, refClass.getCoreMethodsReferencedFlag());
      }
      else if (refClass.isCoreInterfacesImplemented(2)) {
        return inferArrayObjectInterfaceUsage(methodName, refClass.getCoreMethodsReferencedFlag());
      }
    }
    return false;
  }

  @Override
  public boolean acceptsClass(@NotNull PhpRefClass refClass) {
    // Matches the exact class name, so only the two root types themselves are accepted.
    return ROOT_INTERFACES.contains(refClass.getName());
  }

  @Override
  public int getClassHash(@NotNull PhpRefClass refClass) {
    String className = refClass.getName();
    if (ARRAY_ACCESS.equals(className)) {
      return 1;
    }
    else if (ARRAY_OBJECT.equals(className)) {
      return 2;
    }
    // Any other name gets 0, which the allowed-hash list never contains.
    return 0;
  }

  @Override
  public boolean accepts(@NotNull PhpRefClass refClass, @NotNull PhpRefMethod refMethod) {
    if (isAllowed(refClass, ALLOWED_REF_HASHES)) {
      String methodName = refMethod.getName();
      // Only the four offset methods qualify; any other method of an allowed class returns false.
      return ARRAY_EXISTS_OFFSET.equals(methodName) ||
             ARRAY_UNSET_OFFSET.equals(methodName) ||
             ARRAY_SET_OFFSET.equals(methodName) ||
             ARRAY_GET_OFFSET.equals(methodName);
    }
    return false;
  }

  /**
   * Maps each offset method to the flags that imply it: offsetExists needs isMethodUsed to hold
   * for 64, offsetUnset for 128, offsetSet for 1 or 128, and offsetGet for 64 or 2. For example, a
   * flags value for which only 64 holds marks offsetExists and offsetGet used, but not offsetSet
   * or offsetUnset. Unknown method names return false.
   */
  private static boolean inferArrayAccessInterfaceUsage(@NotNull String methodName, int referencesHash) {
    boolean methodUsed;
    switch (methodName) {
      case ARRAY_EXISTS_OFFSET:
        methodUsed = PhpCoreHandler.isMethodUsed(referencesHash, 64);
        break;
      case ARRAY_UNSET_OFFSET:
        methodUsed = PhpCoreHandler.isMethodUsed(referencesHash, 128);
        break;
      case ARRAY_SET_OFFSET:
        methodUsed = PhpCoreHandler.isMethodUsed(referencesHash, 1) ||
                     PhpCoreHandler.isMethodUsed(referencesHash, 128);
        break;
      case ARRAY_GET_OFFSET:
        methodUsed = PhpCoreHandler.isMethodUsed(referencesHash, 64) ||
                     PhpCoreHandler.isMethodUsed(referencesHash, 2);
        break;
      default:
        methodUsed = false;
    }
    return methodUsed;
  }

  public static boolean inferArrayObjectInterfaceUsage(@NotNull String methodName, int referencesHash) {
    // Any one rule suffices, so a method such as current, which the array-access rules reject, can
    // still count as used through the iterator rule.
    return inferArrayAccessInterfaceUsage(methodName, referencesHash) ||
           PhpCoreArrayTraversableProvider.inferIteratorInterfaceUsages(methodName, referencesHash) ||
           PhpCoreReferenceHashProvider.inferCountableHashUsages(methodName, referencesHash);
  }
}
