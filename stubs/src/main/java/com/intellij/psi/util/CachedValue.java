// Stand-in for the platform's CachedValue: a value computed on demand and kept.
package com.intellij.psi.util;

public interface CachedValue<T> {
  T getValue();
}
