package com.jetbrains.verify;

/** The class whose assertion status {@link HashEngine} follows. */
final class HashSupport {
  /**
   * Private, so the class is never instantiated.
   */
  private HashSupport() {
  }
}
