package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Method;

/** The hashed member look-up under the names this part calls it: see {@link FieldLookup}. */
public final class MethodLookup extends FieldLookup {
  private MethodLookup() {
  }

  /**
   * Returns the varargs array itself, not a copy.
   */
  public static Object[] lookupArguments(Object... values) {
    return values;
  }

  public static Method lookupMethod(long hash, long key) {
    return method(hash, key);
  }

  /**
   * Identical to lookupMethod: same arguments, same result.
   */
  public static Method find(long hash, long key) {
    return method(hash, key);
  }
}
