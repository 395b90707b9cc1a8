// Stand-in for the platform's XML binding @MapAnnotation: how a map property's entries are written.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface MapAnnotation {
  boolean surroundWithTag() default true;

  String keyAttributeName() default "key";

  String valueAttributeName() default "value";

  String entryTagName() default "entry";

  // The serializer here ignores both flags.
  boolean surroundKeyWithTag() default true;

  boolean surroundValueWithTag() default true;
}
