// Stand-in for the platform's CaseInsensitiveEnumeratorStringDescriptor: string keys compared ignoring case.
package com.intellij.util.io;

import java.util.Locale;

public class CaseInsensitiveEnumeratorStringDescriptor extends EnumeratorStringDescriptor {
  public static final CaseInsensitiveEnumeratorStringDescriptor INSTANCE = new CaseInsensitiveEnumeratorStringDescriptor();

  @Override
  public int getHashCode(String value) {
    return value == null ? 0 : value.toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public boolean isEqual(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
