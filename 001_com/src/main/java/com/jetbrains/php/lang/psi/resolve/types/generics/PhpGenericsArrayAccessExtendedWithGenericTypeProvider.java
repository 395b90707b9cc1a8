package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of an element read from an object by array access ("$collection[$key]"): the access is typed as a call of
 * offsetGet on the object, so a class that gives offsetGet a template type ("@return TValue") yields the type its
 * template is bound to. It shares the method signature key with the method provider (so the check for providers with
 * one key leaves it out).
 */
public final class PhpGenericsArrayAccessExtendedWithGenericTypeProvider extends PhpGenericsMemberBaseExtendedWithGenericTypeProvider {
  /**
   * Uses METHOD's char, so the signatures it makes are ordinary method signatures that the index
   * resolves itself.
   */
  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey(PhpTypeSignatureKey.METHOD.getKey());

  @Override
  protected @NotNull PhpCharBasedTypeKey getSignatureKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only an array access on a typed value; anything else gives null.
    if (!(element instanceof ArrayAccessExpression access) || !(access.getValue() instanceof PhpTypedElement value)) return null;
    PhpType result = new PhpType();
    for (String type : value.getType().getTypes()) {
      // arrays and scalars are read by the language itself; only objects answer offsetGet
      if (PhpType.isPrimitiveType(type) || PhpType.isPluralType(type)) continue;
      // A value typed "\Coll" gives "#M#C\Coll.offsetGet"; a type that is already signed is not
      // wrapped in CLASS again.
      result.add(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.signIfUnsigned(type) + ".offsetGet"));
    }
    // Null rather than an empty type when every part was skipped.
    return result.isEmpty() ? null : result;
  }
}
