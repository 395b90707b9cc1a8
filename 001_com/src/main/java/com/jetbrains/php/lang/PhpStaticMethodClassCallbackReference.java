package com.jetbrains.php.lang;

import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class part of a static method callback string such as {@code 'A::b'}: a reference over "A" that
 * resolves to the class (self, static and parent included).
 */
public class PhpStaticMethodClassCallbackReference extends PhpCallbackReferenceBase.PhpClassCallbackReference {
  private final String myClassName;

  public PhpStaticMethodClassCallbackReference(@NotNull StringLiteralExpression element, @NotNull String className) {
    super(element, true);
    myClassName = className;
  }

  @Override
  protected @Nullable String getCallbackName() {
    return myClassName;
  }

  @Override
  protected TextRange calculateDefaultRangeInElement() {
    TextRange value = ((StringLiteralExpression)myElement).getValueRange();
    // getValueRange is relative to the literal's own text, so the index of "::" counts from the
    // value's start: for 'A::b' the value is 1..5, "::" sits at 1, and the range is 1..2, over
    // "A".
    int separator = value.substring(myElement.getText()).indexOf("::");
    return separator < 0 ? value : new TextRange(value.getStartOffset(), value.getStartOffset() + separator);
  }
}
