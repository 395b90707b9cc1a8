// Stand-in for the platform's Pointer: a handle that gives its value back on dereference (null once it is gone).
package com.intellij.model;

public interface Pointer<T> {
  T dereference();
}
