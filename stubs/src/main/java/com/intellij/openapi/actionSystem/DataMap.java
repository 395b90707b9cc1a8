// Stand-in for the platform's DataMap: the data of a context, read by key.
package com.intellij.openapi.actionSystem;

public interface DataMap {
  <T> T get(DataKey<T> key);
}
