// Stand-in for the platform's Extensions: the application's extension area.
package com.intellij.openapi.extensions;

public final class Extensions {
  private static final ExtensionsArea ROOT_AREA = new ExtensionsArea() {
    @Override
    public <T> ExtensionPoint<T> getExtensionPoint(String extensionPointName) {
      // Unlike the platform, any name gives a new point and an unknown name never throws.
      return new ExtensionPoint<>(ExtensionPointName.create(extensionPointName));
    }
  };

  private Extensions() {
  }

  public static ExtensionsArea getRootArea() {
    return ROOT_AREA;
  }
}
