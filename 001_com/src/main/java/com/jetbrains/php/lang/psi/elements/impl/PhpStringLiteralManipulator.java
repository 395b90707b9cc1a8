package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * Changes a part of a PHP string literal's text (e.g. the name a callback string's reference covers), writing the
 * literal anew through {@link StringLiteralExpressionImpl#updateText}.
 */
public final class PhpStringLiteralManipulator extends AbstractElementManipulator<StringLiteralExpressionImpl> {
  @Override
  public StringLiteralExpressionImpl handleContentChange(@NotNull StringLiteralExpressionImpl element, @NotNull TextRange range,
                                                         String newContent) throws IncorrectOperationException {
    // The range is relative to the literal's own text: for "'foo'", range 1..4 with "bar" gives
    // "'bar'". The result of updateText is returned as the new element.
    return (StringLiteralExpressionImpl)element.updateText(range.replace(element.getText(), newContent));
  }
}
