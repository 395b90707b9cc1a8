// Stand-in for the platform's DummyLibraryProperties: the properties of a library kind that keeps none.
package com.intellij.openapi.roots.libraries;

public final class DummyLibraryProperties extends LibraryProperties<Object> {
  public static final DummyLibraryProperties INSTANCE = new DummyLibraryProperties();

  private DummyLibraryProperties() {
  }
}
