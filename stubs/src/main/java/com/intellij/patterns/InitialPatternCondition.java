// Stand-in for the platform's InitialPatternCondition: a pattern's first test, by default the object's class.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

public abstract class InitialPatternCondition<T> {
  private final Class<T> myAcceptedClass;

  protected InitialPatternCondition(Class<T> acceptedClass) {
    myAcceptedClass = acceptedClass;
  }

  public boolean accepts(Object o, ProcessingContext context) {
    return myAcceptedClass.isInstance(o);
  }
}
