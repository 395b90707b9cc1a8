// Stand-in for the platform's Processor: a callback over items; returning false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
