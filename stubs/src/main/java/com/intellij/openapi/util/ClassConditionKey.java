// Stand-in for the platform's ClassConditionKey: a key that finds the object of one class among wrapped objects.
package com.intellij.openapi.util;

public final class ClassConditionKey<T> {
  private final Class<T> myClass;

  private ClassConditionKey(Class<T> aClass) {
    myClass = aClass;
  }

  public static <T> ClassConditionKey<T> create(Class<T> aClass) {
    return new ClassConditionKey<>(aClass);
  }

  public boolean isInstance(Object o) {
    return myClass.isInstance(o);
  }
}
