package com.jetbrains.php.util;

import org.jetbrains.annotations.Nullable;

/**
 * Checks of the contracts of names passed around: an FQN starts with a backslash, an alias has no
 * namespace part. A broken contract is a programming error.
 */
public final class PhpContractUtil {
  private PhpContractUtil() {
  }

  /**
   * Null passes; "\Foo\Bar" passes, and "Foo\Bar" throws.
   */
  public static void assertFqn(@Nullable String fqn) {
    if (fqn != null && !fqn.startsWith("\\")) throw new IllegalArgumentException("Not a fully qualified name: " + fqn);
  }

  /**
   * Null passes; "Bar" passes, and "Foo\Bar" throws.
   */
  public static void assertNoQualifier(@Nullable String name) {
    if (name != null && name.indexOf('\\') >= 0) throw new IllegalArgumentException("Qualified name where none is allowed: " + name);
  }
}
