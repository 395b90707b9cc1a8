// Stand-in for the platform's EnumEventField: an event field whose values are the constants of an enum, logged by a text the field makes of each.
package com.intellij.internal.statistic.eventLog.events;

import java.util.function.Function;

public final class EnumEventField<T extends Enum<T>> extends EventField<T> {
  private final String myName;
  private final Class<T> myEnumClass;
  private final Function<? super T, String> myTransform;

  /** The field of the enum's constants (the description is not kept: the host logs no statistics). */
  public EnumEventField(String name, Class<T> enumClass, String description, Function<? super T, String> transform) {
    this(name, enumClass, transform);
  }

  EnumEventField(String name, Class<T> enumClass, Function<? super T, String> transform) {
    myName = name;
    myEnumClass = enumClass;
    myTransform = transform;
  }

  public String getName() {
    return myName;
  }

  /** The text each constant is logged as. */
  public java.util.List<String> getValidationRule() {
    return java.util.Arrays.stream(myEnumClass.getEnumConstants()).map(myTransform).toList();
  }

  /** The text the given constant is logged as. */
  public String transform(T value) {
    return myTransform.apply(value);
  }

  @Override
  public String toString() {
    return myName;
  }
}
