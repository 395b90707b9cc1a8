/*
 * Checks a PHP return type typed for a refactoring by parsing it as a type code fragment in the
 * given PSI context. validate returns null for empty or parsable input and a localized
 * ValidationInfo otherwise. A syntax exception and a null parsed type both produce the same
 * message, so callers cannot tell the two failures apart.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public final class PhpReturnTypeValidator {
  /**
   * Returns null for empty text and lets the syntax exception propagate to validate, which turns
   * it into a message.
   */
  private static PhpType constructReturnType(@NotNull Project project, String returnType, PsiElement context) throws PhpTypeCodeFragment.PhpTypeSyntaxException {
    if (StringUtil.isEmpty(returnType)) return null;
    PhpTypeCodeFragment codeFragment = PhpPsiElementFactory.createTypeCodeFragment(project, returnType, context, true);
    return codeFragment.getType();
  }

  @Nullable
  public static ValidationInfo validate(@NotNull Project project, String returnType, PsiElement context) {
    // An empty string means no return type was requested, so there is nothing to check.
    if (returnType.isEmpty()) {
      return null;
    }
    PhpType returnTypePhp;
    try {
      returnTypePhp = constructReturnType(project, returnType, context);
    }
    catch (PhpTypeCodeFragment.PhpTypeSyntaxException e) {
      return newValidation("refactoring.returnType.validation.type", returnType);
    }

    // A fragment that parses without throwing but yields no type is still rejected.
    if (returnTypePhp == null) {
      return newValidation("refactoring.returnType.validation.type", returnType);
    }
    return null;
  }

  /**
   * Builds the message from the PhpBundle resources, filling the given arguments into the message
   * text.
   */
  private static ValidationInfo newValidation(@PropertyKey(resourceBundle = "messages.PhpBundle") @NotNull String messagePath,
                                              Object... parameters) {
    return new ValidationInfo(PhpBundle.message(messagePath, parameters));
  }
}
