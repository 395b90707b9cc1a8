// Stand-in for the platform's EventFields: makes the named fields of statistics events.
package com.intellij.internal.statistic.eventLog.events;

public final class EventFields {
  private EventFields() {
  }

  public static EventField<String> StringValidatedByRegexpReference(String name, String regexpRef) {
    // This field carries no validation rule here, unlike the platform's, whose rule names the
    // regexp reference.
    return new EventField<>() {
      @Override
      public String toString() {
        return name;
      }
    };
  }

  /** A text field whose values must match the regular expression given inline. */
  public static StringEventField StringValidatedByInlineRegexp(String name, String regexp) {
    return String(name, java.util.List.of("{regexp:" + regexp + "}"));
  }

  private static <T> EventField<T> named(String name) {
    return new EventField<>() {
      @Override
      public String toString() {
        return name;
      }
    };
  }

  public static StringEventField String(String name, java.util.List<String> allowedValues) {
    return new StringEventField(name) {
      @Override
      public java.util.List<String> getValidationRule() {
        return allowedValues;
      }

      @Override
      public String toString() {
        return name;
      }
    };
  }

  /** A text field whose values the given rule (a registered custom validation rule) checks. */
  public static StringEventField StringValidatedByCustomRule(String name, Class<?> customRule) {
    return String(name, java.util.List.of("{util#" + customRule.getSimpleName() + "}"));
  }

  /** A field of texts, each matching the regular expression the reference names. */
  public static StringListEventField StringListValidatedByRegexp(String name, String regexpRef) {
    return new StringListEventField(name, java.util.List.of("{regexp#" + regexpRef + "}"));
  }

  public static BooleanEventField Boolean(String name) {
    return new BooleanEventField(name);
  }

  /** Whether something is turned on. */
  public static final EventField<Boolean> Enabled = named("enabled");

  /** How many there are. */
  public static final EventField<Integer> Count = named("count");

  /** The version of an object such as a framework (its text). */
  public static final EventField<Object> VersionByObject = named("version");

  /** A version as its text (as "9.5"). */
  public static final EventField<String> Version = named("version");

  /** A count, reported rounded (to a power of two) so that it tells no exact figure. */
  public static EventField<Integer> RoundedInt(String name) {
    // This stub does no rounding: values go out as given, unlike the platform's rounded field.
    return named(name);
  }

  public static IntEventField Int(String name) {
    return new IntEventField(name);
  }

  /** The place in the interface an action was invoked from. */
  public static final EventField<String> ActionPlace = named("place");

  /** How an enum field logs a constant unless told otherwise: by its name. */
  public static final java.util.function.Function<Enum<?>, String> defaultEnumTransform = Enum::name;

  public static <T extends Enum<T>> EnumEventField<T> Enum(String name, Class<T> enumClass) {
    return Enum(name, enumClass, defaultEnumTransform);
  }

  public static <T extends Enum<T>> EnumEventField<T> Enum(String name, Class<T> enumClass, java.util.function.Function<? super T, String> transform) {
    return new EnumEventField<>(name, enumClass, transform);
  }
}
