// Stand-in for the platform's XML binding @XCollection: how a collection property's items are written.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XCollection {
  /** The tag the collection is written in (default: an option tag named after the property). */
  String propertyElementName() default "";

  /** The tag of an item of a plain type (default: "option"). */
  String elementName() default "";

  /** The attribute an item of a plain type is written in (default: "value"). */
  String valueAttributeName() default "value";

  /** Item classes that may appear (beans are written under their own tag). */
  Class<?>[] elementTypes() default {};

  // XmlSerializer here ignores style; v2 is written as v1.
  Style style() default Style.v1;

  enum Style {
    v1, v2
  }
}
