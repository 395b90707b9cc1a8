package com.jetbrains.php.lang;

import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * The method part of a static method callback string such as {@code 'A::b'}: a reference over "b" that
 * resolves to the method b of the class A names.
 */
public class PhpStaticMethodCallbackReference extends PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase {
  private final PhpCallbackFunctionUtil.PhpStaticCallback myCallback;

  public PhpStaticMethodCallbackReference(@NotNull StringLiteralExpression element, @NotNull PhpCallbackFunctionUtil.PhpStaticCallback callback) {
    super(element, true);
    myCallback = callback;
  }

  @Override
  public @Nullable String getClassMemberName() {
    return myCallback.myMethodName;
  }

  @Override
  public @NotNull Collection<PhpClass> resolveClassReference() {
    return PhpCallbackReferenceBase.PhpClassCallbackReference.resolveClassByName(myCallback.myClassName, true, myElement);
  }

  @Override
  protected TextRange calculateDefaultRangeInElement() {
    TextRange value = ((StringLiteralExpression)myElement).getValueRange();
    // The index is relative to the value's start. For 'A::b' the value range is 1..5, "::" is at
    // 1, and the range becomes 4..5, covering "b".
    int separator = value.substring(myElement.getText()).indexOf("::");
    // Without "::" the reference covers the whole value.
    return separator < 0 ? value : new TextRange(value.getStartOffset() + separator + 2, value.getEndOffset());
  }
}
