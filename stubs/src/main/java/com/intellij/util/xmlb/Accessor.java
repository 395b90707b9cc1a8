// Stand-in for the platform's xmlb Accessor: one property of a settings bean (a field or a getter/setter pair).
package com.intellij.util.xmlb;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public interface Accessor {
  String getName();

  Object read(Object bean);

  void set(Object bean, Object value);

  Class<?> getValueClass();

  Type getGenericType();

  <T extends Annotation> T getAnnotation(Class<T> annotationClass);
}
