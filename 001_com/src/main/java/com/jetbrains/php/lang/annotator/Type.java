package com.jetbrains.php.lang.annotator;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A type as the set of its type names ("\int", "\Foo", "\string[]" ...), and the check whether a value of one type may stand
 * where another is declared (a default value where a parameter's type is).
 */
final class Type {
  /**
   * null is not a scalar here, so it is never converted and only nullAllowed lets it through.
   */
  private static final Set<String> SCALARS = Set.of("\\int", "\\float", "\\string", "\\bool", "\\true", "\\false");

  private final Set<String> myTypes;

  Type(@NotNull Collection<String> types) {
    // Duplicate names collapse, so each name is checked and reported once.
    myTypes = Set.copyOf(types);
  }

  Type(@NotNull String type) {
    this(Set.of(type));
  }

  /**
   * The problems (one text each) of passing a value of the actual type where the expected type is declared: empty when every
   * name of the actual type fits. A name fits the same name, mixed, a class it extends or implements, and an array name fits
   * array and iterable. An int fits a float unless intToFloatDenied; null fits only when nullAllowed. Outside strict mode a
   * scalar that is not a constant computed at compile time is converted to any other scalar, as PHP does with weak types.
   */
  static @NotNull List<String> checkCompatibility(@NotNull Project project, @NotNull Type actual, @NotNull Type expected,
                                                  boolean nullAllowed, boolean strict, boolean intToFloatDenied,
                                                  boolean compileTimeValue) {
    List<String> problems = new ArrayList<>();
    for (String type : actual.myTypes) {
      if (!fits(project, type, expected, nullAllowed, strict, intToFloatDenied, compileTimeValue)) {
        // The expected names are joined in the set's iteration order, which is unspecified.
        problems.add(PhpType.toString(type) + " does not fit " + String.join("|", expected.myTypes));
      }
    }
    return problems;
  }

  private static boolean fits(Project project, String type, Type expected, boolean nullAllowed, boolean strict,
                              boolean intToFloatDenied, boolean compileTimeValue) {
    // An exact match or mixed wins first, so "\null" fits wherever the expected type lists it,
    // whatever nullAllowed says.
    if (expected.myTypes.contains(type) || expected.myTypes.contains("\\mixed")) return true;
    if (type.equals("\\null")) return nullAllowed;
    // This decides int to float outright: with intToFloatDenied, an int is refused where float but
    // not int is expected, even outside strict mode.
    if (type.equals("\\int") && expected.myTypes.contains("\\float")) return !intToFloatDenied;
    // true and false fit bool even in strict mode.
    if ((type.equals("\\true") || type.equals("\\false")) && expected.myTypes.contains("\\bool")) return true;
    // Array names end here: only array and iterable take them.
    if (PhpType.isArray(type)) return expected.myTypes.contains("\\array") || expected.myTypes.contains("\\iterable");
    if (SCALARS.contains(type)) {
      // "\int" where "\string" is expected fits only when strict and compileTimeValue are both
      // false.
      return !strict && !compileTimeValue && expected.myTypes.stream().anyMatch(SCALARS::contains);
    }
    // Class names are left to PhpType, which accepts a class that extends or implements an
    // expected one.
    PhpType expectedType = PhpType.fromStrings(expected.myTypes);
    return expectedType.isConvertibleFrom(project, new PhpType().add(type));
  }
}
