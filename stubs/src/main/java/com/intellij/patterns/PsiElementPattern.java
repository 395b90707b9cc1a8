// Stand-in for the platform's PsiElementPattern: a pattern of PSI elements, with tests on their parents.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> extends ObjectPattern<T, Self> {
  protected PsiElementPattern(Class<T> aClass) {
    super(aClass);
  }

  protected PsiElementPattern(InitialPatternCondition<T> condition) {
    super(condition);
  }

  public Self withParent(Class<? extends PsiElement> parentClass) {
    return withParent(PlatformPatterns.psiElement(parentClass));
  }

  public Self withParent(ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("withParent") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        return pattern.accepts(t.getParent(), context);
      }
    });
  }

  /** An element that has an ancestor the pattern accepts (itself too unless strict), below any the stop pattern accepts. */
  public Self inside(boolean strict, ElementPattern<?> pattern, ElementPattern<?> stopAt) {
    return with(new PatternCondition<T>("inside") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        for (PsiElement element = strict ? t.getParent() : t; element != null; element = element.getParent()) {
          if (pattern.accepts(element, context)) return true;
          if (stopAt.accepts(element, context)) return false;
        }
        return false;
      }
    });
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(Class<T> aClass) {
      super(aClass);
    }

    public Capture(InitialPatternCondition<T> condition) {
      super(condition);
    }
  }

  /** An element whose ancestor [level] steps up (1: the parent) is of the class. */
  public Self withSuperParent(int level, Class<? extends PsiElement> superParentClass) {
    return withSuperParent(level, PlatformPatterns.psiElement(superParentClass));
  }

  public Self withSuperParent(int level, ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("withSuperParent") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        PsiElement element = t;
        for (int i = 0; i < level && element != null; i++) element = element.getParent();
        return element != null && pattern.accepts(element, context);
      }
    });
  }
}
