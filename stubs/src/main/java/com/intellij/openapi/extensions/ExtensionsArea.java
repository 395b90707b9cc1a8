// Stand-in for the platform's ExtensionsArea: finds extension points by name.
package com.intellij.openapi.extensions;

public interface ExtensionsArea {
  <T> ExtensionPoint<T> getExtensionPoint(String extensionPointName);
}
