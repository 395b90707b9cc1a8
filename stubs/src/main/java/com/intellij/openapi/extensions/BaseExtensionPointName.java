// Stand-in for the platform's BaseExtensionPointName: the name of an extension point, shared by the typed names.
package com.intellij.openapi.extensions;

public abstract class BaseExtensionPointName<T> {
  public abstract String getName();
}
