package com.jetbrains.php.injection;

import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;

/**
 * A pattern of PHP elements (see PhpPatterns), used to choose where other languages are injected and what
 * references and completion apply to.
 */
public class PhpElementPattern<T extends PsiElement, Self extends PhpElementPattern<T, Self>> extends PsiElementPattern<T, Self> {
  protected PhpElementPattern(Class<T> aClass) {
    super(aClass);
  }

  protected PhpElementPattern(InitialPatternCondition<T> condition) {
    super(condition);
  }

  public static class Capture<T extends PsiElement> extends PhpElementPattern<T, Capture<T>> {
    public Capture(Class<T> aClass) {
      super(aClass);
    }

    public Capture(InitialPatternCondition<T> condition) {
      super(condition);
    }
  }
}
