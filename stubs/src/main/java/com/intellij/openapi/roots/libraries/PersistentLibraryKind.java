// Stand-in for the platform's PersistentLibraryKind: a kind of library, saved with the libraries by its id.
package com.intellij.openapi.roots.libraries;

public abstract class PersistentLibraryKind<P extends LibraryProperties<?>> {
  private final String myKindId;

  protected PersistentLibraryKind(String kindId) {
    myKindId = kindId;
  }

  public String getKindId() {
    return myKindId;
  }

  public abstract P createDefaultProperties();
}
