// Stand-in for the platform's StringRef: a string read from stub data.
package com.intellij.util.io;

public final class StringRef {
  private final String myString;

  private StringRef(String string) {
    myString = string;
  }

  public String getString() {
    return myString;
  }

  public static StringRef fromString(String string) {
    return string == null ? null : new StringRef(string);
  }

  public static StringRef fromNullableString(String string) {
    return fromString(string);
  }

  public static String toString(StringRef ref) {
    return ref == null ? null : ref.getString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StringRef && myString.equals(((StringRef)o).myString);
  }

  @Override
  public int hashCode() {
    return myString.hashCode();
  }

  @Override
  public String toString() {
    return myString;
  }
}
