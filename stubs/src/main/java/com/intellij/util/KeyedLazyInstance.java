// Stand-in for the platform's KeyedLazyInstance: an extension bean that names its implementation class under a key and
// creates it when first asked.
package com.intellij.util;

public interface KeyedLazyInstance<T> {
  String getKey();

  T getInstance();
}
