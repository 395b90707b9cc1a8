/*
 * Represents PHPUnit assertion method names as values that can be compared by identity. The known
 * assertions are shared constants, and any other method name gets an ad hoc instance.
 * getAssertType matches a method reference's name against the constants ignoring case, so
 * `$this->AssertTrue(...)` yields ASSERT_TRUE and callers can use ==. An unknown name gets a fresh
 * instance on each call. Since equals is not overridden, such an instance never equals a constant
 * or another fresh instance.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssertType {
  public static final AssertType ASSERT_EQUALS = new AssertType("assertEquals");
  public static final AssertType ASSERT_NOT_EQUALS = new AssertType("assertNotEquals");
  public static final AssertType ASSERT_FILE_EQUALS = new AssertType("assertFileEquals");
  public static final AssertType ASSERT_FILE_NOT_EQUALS = new AssertType("assertFileNotEquals");
  public static final AssertType ASSERT_STRING_EQUALS_FILE = new AssertType("assertStringEqualsFile");
  public static final AssertType ASSERT_STRING_NOT_EQUALS_FILE = new AssertType("assertStringNotEqualsFile");
  public static final AssertType ASSERT_CONTAINS = new AssertType("assertContains");
  public static final AssertType ASSERT_NOT_CONTAINS = new AssertType("assertNotContains");
  public static final AssertType ASSERT_TRUE = new AssertType("assertTrue");
  public static final AssertType ASSERT_FALSE = new AssertType("assertFalse");
  public static final AssertType ASSERT_INSTANCE_OF = new AssertType("assertInstanceOf");

  /**
   * Lookup list searched by getAssertType. A constant left out of it is never returned, and its
   * name falls back to a fresh instance instead.
   */
  private static final Collection<AssertType> VALUES = List.of(
    ASSERT_EQUALS, ASSERT_NOT_EQUALS, ASSERT_FILE_EQUALS, ASSERT_FILE_NOT_EQUALS,
    ASSERT_STRING_EQUALS_FILE, ASSERT_STRING_NOT_EQUALS_FILE,
    ASSERT_CONTAINS, ASSERT_NOT_CONTAINS,
    ASSERT_TRUE, ASSERT_FALSE, ASSERT_INSTANCE_OF
  );
  public static final @NotNull Set<AssertType> EQUALS_TYPES = Set.of(ASSERT_EQUALS, ASSERT_NOT_EQUALS);

  private final @NotNull String myValue;

  AssertType(@NotNull String value) {
    myValue = value;
  }

  @Override
  public String toString() {
    return myValue;
  }

  @Nullable
  public static AssertType getAssertType(@NotNull FunctionReference functionReference) {
    if (!(functionReference instanceof MethodReference)) return null;

    String methodName = ((MethodReference)functionReference).getName();
    if (methodName == null) return null;

    // findFirst picks the constant whose name matches ignoring case. If none matches, the new
    // instance keeps the name exactly as written in the call.
    return StreamEx.of(VALUES)
      .findFirst(t -> StringUtil.equalsIgnoreCase(methodName, t.myValue))
      .orElseGet(() -> new AssertType(methodName));
  }

  public @NotNull String getValue() {
    return myValue;
  }
}
