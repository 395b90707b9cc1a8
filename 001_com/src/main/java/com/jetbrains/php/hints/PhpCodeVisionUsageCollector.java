/*
 * Logs usage statistics for clicks on PHP code vision hints in the "php.code.vision" event group.
 * Both public log methods send the same two fields. One is a location category taken from the kind
 * of PSI element the hint sits on. The other is a coarse count bucket parsed from the hint text.
 * The two methods differ only in which registered event they fire.
 */
package com.jetbrains.php.hints;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UtilityClassWithoutPrivateConstructor")
public final class PhpCodeVisionUsageCollector extends CounterUsagesCollector {
  public static final EventLogGroup GROUP = new EventLogGroup("php.code.vision", 2);
  @NonNls
  public static final String CLASS_LOCATION = "class";
  @NonNls
  public static final String INTERFACE_LOCATION = "interface";
  @NonNls
  public static final String TRAIT_LOCATION = "trait";
  @NonNls
  public static final String ENUM_LOCATION = "enum";
  @NonNls
  public static final String ENUM_CASE_LOCATION = "enum case";
  /** PHP class constant */
  @NonNls
  public static final String CLASS_CONST_LOCATION = "class const";
  @NonNls
  public static final String FIELD_LOCATION = "field";
  @NonNls
  public static final String METHOD_LOCATION = "method";
  @NonNls
  public static final String FUNCTION_LOCATION = "function";
  @NonNls
  public static final String CONST_LOCATION = "const";
  @NonNls
  public static final String UNKNOWN_LOCATION = "unknown";
  /**
   * locationByElement only ever returns one of these constants, so every logged location is in
   * this allowed list.
   */
  public static final StringEventField LOCATION_FIELD = EventFields.String("location", List.of(CLASS_LOCATION,
                                                                                              INTERFACE_LOCATION,
                                                                                              TRAIT_LOCATION,
                                                                                              ENUM_LOCATION,
                                                                                              ENUM_CASE_LOCATION,
                                                                                              CLASS_CONST_LOCATION,
                                                                                              FIELD_LOCATION,
                                                                                              METHOD_LOCATION,
                                                                                              FUNCTION_LOCATION,
                                                                                              CONST_LOCATION,
                                                                                              UNKNOWN_LOCATION));

  /**
   * Holds values produced by toBucket, such as "0", "-1", "50+" or "<20". CountBucketEventField
   * overrides validation so that these shapes are accepted.
   */
  public static final CountBucketEventField COUNT_BUCKET = new CountBucketEventField("count_bucket");

  /**
   * Both events carry the location first and the count bucket second, matching the argument order
   * used by the log methods below.
   */
  public static final EventId2<@NonNls String, @NonNls String> REFERENCES_CLICKED_EVENT_ID =
    GROUP.registerEvent("references.clicked", LOCATION_FIELD, COUNT_BUCKET);

  public static final EventId2<@NonNls String, @NonNls String> INHERITORS_CLICKED_EVENT_ID =
    GROUP.registerEvent("inheritors.clicked", LOCATION_FIELD, COUNT_BUCKET);


  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static void logReferenceHintClicked(final PsiElement location, final @NonNls @NotNull String hint) {
    REFERENCES_CLICKED_EVENT_ID.log(locationByElement(location), toBucket(hint));
  }

  public static void logInheritorsHintClicked(final PsiElement location, final @NonNls @NotNull String hint) {
    INHERITORS_CLICKED_EVENT_ID.log(locationByElement(location), toBucket(hint));
  }

  /**
   * Checks run in a fixed order, and the first match wins. For a PhpClass, interface is tested
   * before trait and trait before enum, and anything else counts as a plain class. A Field is
   * split into class constant or field by isConstant. Method is tested before Function, so an
   * element matching both is reported as a method. Elements matching none of the kinds fall
   * through to "unknown".
   */
  private static @NonNls String locationByElement(final @NotNull PsiElement element) {
    if (element instanceof final PhpClass clazz) {
      if (clazz.isInterface()) {
        return INTERFACE_LOCATION;
      }
      if (clazz.isTrait()) {
        return TRAIT_LOCATION;
      }
      if (clazz.isEnum()) {
        return ENUM_LOCATION;
      }
      return CLASS_LOCATION;
    }
    else if (element instanceof Field field) {
      return field.isConstant() ? CLASS_CONST_LOCATION : FIELD_LOCATION;
    }
    else if (element instanceof PhpEnumCase) {
      return ENUM_CASE_LOCATION;
    }
    else if (element instanceof Method) {
      return METHOD_LOCATION;
    }
    else if (element instanceof Function) {
      return FUNCTION_LOCATION;
    }
    else if (element instanceof Constant) {
      return CONST_LOCATION;
    }
    return UNKNOWN_LOCATION;
  }

  /**
   * Turns a hint label into a coarse bucket. The exact label "no usages" maps to "0". Otherwise
   * all non-digit characters are stripped and the rest is parsed, with -1 when nothing parses. For
   * example, "37 usages" becomes 37, which fails 500, 100 and 50 but meets 20, giving "20+". "7
   * usages" gives "<20".
   */
  private static @NonNls String toBucket(final @NonNls String hint) {
    if (hint.equals("no usages")) {
      return "0";
    }
    final int count = StringUtil.parseInt(hint.replaceAll("[^0-9]", ""), -1);
    if (count == -1) {
      return "-1";
    }
    // The thresholds are in descending order, so the first one met is the largest bucket the count
    // reaches.
    int[] buckets = new int[]{500, 100, 50, 20};
    for (int bucket : buckets) {
      if (count >= bucket) {
        return bucket + "+";
      }
    }
    // buckets[3] is 20, the smallest threshold, so this covers counts from 0 to 19.
    return "<" + buckets[3];
  }

  /**
   * A string field whose validation rule accepts a plain integer, a "<"-prefixed integer, or an
   * integer followed by "+". These are the shapes toBucket returns.
   */
  private static final class CountBucketEventField extends StringEventField {
    private CountBucketEventField(final @NotNull @NonNls String name) {
      super(name);
    }

    @Override
    public @NotNull List<@NonNls String> getValidationRule() {
      return List.of("{regexp#integer}", "<{regexp#integer}", "{regexp#integer}+");
    }
  }
}
