// Stand-in for the platform's KeyDescriptor: equality and stream form of index keys.
package com.intellij.util.io;

public interface KeyDescriptor<T> extends DataExternalizer<T> {
  default int getHashCode(T value) {
    return value == null ? 0 : value.hashCode();
  }

  default boolean isEqual(T a, T b) {
    return a == null ? b == null : a.equals(b);
  }
}
