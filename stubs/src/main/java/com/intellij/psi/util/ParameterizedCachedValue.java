// Stand-in for the platform's ParameterizedCachedValue: a cached value computed from a parameter.
package com.intellij.psi.util;

public interface ParameterizedCachedValue<T, P> {
  T getValue(P parameter);
}
