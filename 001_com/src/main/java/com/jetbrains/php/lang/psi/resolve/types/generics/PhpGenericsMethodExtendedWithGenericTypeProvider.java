/*
 * Method member provider that reuses all shared member logic. It supplies only the method
 * signature key, wrapped in a char-based key so the base class can test and sign signature parts
 * with it.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import org.jetbrains.annotations.NotNull;

public final class PhpGenericsMethodExtendedWithGenericTypeProvider
  extends PhpGenericsMemberBaseExtendedWithGenericTypeProvider {

  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey(
    PhpTypeSignatureKey.METHOD.getKey());

  @Override
  protected @NotNull PhpCharBasedTypeKey getSignatureKey() {
    return KEY;
  }
}
