// Stand-in for the platform's NotNullFunction: a function whose result is never null.
package com.intellij.util;

@FunctionalInterface
public interface NotNullFunction<Param, Result> extends Function<Param, Result> {
}
