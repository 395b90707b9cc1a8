// Stand-in for the platform's PsiNamePatternCondition: accepts an element whose name (getPropertyValue) the name pattern accepts.
package com.intellij.patterns;

import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ProcessingContext;

public class PsiNamePatternCondition<T> extends PatternCondition<T> {
  private final ElementPattern<String> myNamePattern;

  public PsiNamePatternCondition(String methodName, ElementPattern<String> namePattern) {
    super(methodName);
    myNamePattern = namePattern;
  }

  public String getPropertyValue(Object o) {
    return o instanceof PsiNamedElement element ? element.getName() : null;
  }

  @Override
  public boolean accepts(T t, ProcessingContext context) {
    return myNamePattern.accepts(getPropertyValue(t), context);
  }
}
