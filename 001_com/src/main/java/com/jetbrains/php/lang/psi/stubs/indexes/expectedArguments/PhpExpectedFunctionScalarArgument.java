package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An expected argument given as a plain value, kept as it is written: a quoted string literal or a
 * number (or a bare name such as an array shape key), with the type name of the written value.
 */
public class PhpExpectedFunctionScalarArgument extends PhpExpectedFunctionArgument {
  /**
   * The value exactly as written, with quotes kept for a string literal.
   */
  private final @NotNull String myValue;
  private final @NotNull String myType;

  public PhpExpectedFunctionScalarArgument(@NotNull String value,
                                           int argumentIndex,
                                           int order,
                                           @Nullable String argumentSet,
                                           boolean flag,
                                           @NotNull String type,
                                           boolean fromAttribute) {
    super(argumentIndex, order, argumentSet, flag, fromAttribute);
    myValue = value;
    myType = type;
  }

  @Override
  public @Nullable PhpNamedElement getNamedElement(@NotNull Project project) {
    // A plain value names no element.
    return null;
  }

  @Override
  public @NotNull String getValue() {
    return myValue;
  }

  /** The type name of the written value ("" when unknown). */
  public @NotNull String getType() {
    return myType;
  }

  /** Whether the value is written as a quoted string. */
  public boolean isStringLiteral() {
    return StringUtil.isQuotedString(myValue);
  }

  /** A string literal's contents; any other value as written. */
  @Override
  public @NotNull String getNormalizedValue() {
    return isStringLiteral() ? StringUtil.unquoteString(myValue) : myValue;
  }

  /** A string literal matches by its contents, any other value by its text. */
  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    if (actualArgument instanceof StringLiteralExpression literal) {
      // Quote style does not matter: an expected 'a' matches both 'a' and "a" in the call.
      return isStringLiteral() && getNormalizedValue().equals(literal.getContents());
    }
    // Any other argument is compared by its full text, so 10 does not match 0xA or 1_0.
    return !isStringLiteral() && myValue.equals(actualArgument.getText());
  }

  @Override
  public @NotNull PsiElement createReference(Project project) {
    if (isStringLiteral()) {
      // Single quotes are kept when the value was written with them; otherwise double quotes are
      // used.
      return PhpPsiElementFactory.createStringLiteralExpression(project, getNormalizedValue(), myValue.startsWith("'"));
    }
    // The value is parsed inside an echo statement so that it is read as an expression.
    return PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, "echo " + myValue + ";");
  }
}
