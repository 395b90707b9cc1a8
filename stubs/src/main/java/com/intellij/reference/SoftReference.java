// Stand-in for the platform's SoftReference helpers: the referent of a reference that may be null.
package com.intellij.reference;

import java.lang.ref.Reference;

public final class SoftReference {
  private SoftReference() {
  }

  public static <T> T dereference(Reference<T> ref) {
    return ref == null ? null : ref.get();
  }
}
