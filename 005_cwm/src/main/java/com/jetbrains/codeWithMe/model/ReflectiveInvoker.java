package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Method;

/** The hashed member look-up under the name the lobby start-up uses: see {@link FieldLookup}. */
public final class ReflectiveInvoker extends FieldLookup {
  private ReflectiveInvoker() {
  }

  /**
   * Gives the same result as FieldLookup's method for the same hash and key.
   */
  public static Method lookupMethod(long hash, long key) {
    return method(hash, key);
  }
}
