package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

/**
 * A string part that is a piece of literal text, made into a string literal in the given quotes when it is asked for.
 */
public class PhpStringLiteralLazyStringPartDescriptor extends PhpLazyStringPartDescriptor {
  public PhpStringLiteralLazyStringPartDescriptor(@NotNull Project project, @NotNull String contents, boolean singleQuote) {
    // The contents and quote style are captured now, but the literal is made only on getElement.
    // Its class and the STRING type are known before then.
    super(() -> PhpPsiElementFactory.createStringLiteralExpression(project, contents, singleQuote), StringLiteralExpression.class,
          PhpElementTypes.STRING);
  }
}
