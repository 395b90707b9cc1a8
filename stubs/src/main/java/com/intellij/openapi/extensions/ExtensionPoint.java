// Stand-in for the platform's ExtensionPoint: the extensions registered under one name.
package com.intellij.openapi.extensions;

public final class ExtensionPoint<T> {
  private final ExtensionPointName<T> myName;

  ExtensionPoint(ExtensionPointName<T> name) {
    myName = name;
  }

  public T[] getExtensions() {
    return myName.getExtensions();
  }
}
