package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Calls the assert by the given name with only $expected, $actual and $message, for a call whose optional arguments all
 * hold their defaults.
 */
public class PhpUnitDropOptionalParametersQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
  private final @Nls String myFamilyName;

  public PhpUnitDropOptionalParametersQuickFix(@NotNull String newMethodName) {
    // The family name defaults to the message naming the new method.
    this(newMethodName, PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", newMethodName));
  }

  public PhpUnitDropOptionalParametersQuickFix(@NotNull String newMethodName, @NotNull @Nls String familyName) {
    // 3 keeps $expected, $actual and $message, dropping every optional argument after them.
    super(newMethodName, 3);
    myFamilyName = familyName;
  }

  @Override
  public @NotNull String getFamilyName() {
    return myFamilyName;
  }
}
