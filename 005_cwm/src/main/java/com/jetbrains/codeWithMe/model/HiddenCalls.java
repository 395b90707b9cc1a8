package com.jetbrains.codeWithMe.model;

/** The hashed member look-up under the name the guest connection service uses: see {@link FieldLookup}. */
public final class HiddenCalls extends FieldLookup {
  /**
   * No instances: the look-up is reached only through static members.
   */
  private HiddenCalls() {
  }
}
