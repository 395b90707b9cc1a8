package com.jetbrains.codeWithMe.model;

/** The hashed member look-up under the name some of its callers use: see {@link FieldLookup}. */
public final class Reflection extends FieldLookup {
  /**
   * Private constructor: only the static members inherited from FieldLookup are used.
   */
  private Reflection() {
  }
}
