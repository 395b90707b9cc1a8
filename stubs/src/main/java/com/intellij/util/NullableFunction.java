// Stand-in for the platform's NullableFunction: a function whose result may be null.
package com.intellij.util;

@FunctionalInterface
public interface NullableFunction<Param, Result> {
  Result fun(Param param);
}
