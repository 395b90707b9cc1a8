// Stand-in for the platform's LibraryTable: the libraries of a level (here: of one module), changed through a
// modifiable model that is committed.
package com.intellij.openapi.roots.libraries;

public interface LibraryTable {
  Library[] getLibraries();

  default Library getLibraryByName(String name) {
    for (Library library : getLibraries()) {
      if (library.getName() != null && library.getName().equals(name)) return library;
    }
    return null;
  }

  ModifiableModel getModifiableModel();

  interface ModifiableModel {
    Library createLibrary(String name);

    void removeLibrary(Library library);

    Library[] getLibraries();

    default Library getLibraryByName(String name) {
      for (Library library : getLibraries()) {
        if (library.getName() != null && library.getName().equals(name)) return library;
      }
      return null;
    }

    boolean isChanged();

    void commit();
  }
}
