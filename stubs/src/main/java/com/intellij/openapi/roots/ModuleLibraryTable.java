// Part of the project-model stand-ins (not a platform class): the library table of a modifiable root model: the
// module's libraries as the model will commit them.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;

import java.util.ArrayList;
import java.util.List;

final class ModuleLibraryTable implements LibraryTable {
  record SimpleLibrary(String name, List<String> rootUrls) implements Library {
    @Override
    public String getName() {
      return name;
    }

    @Override
    public List<String> getRootUrls() {
      return rootUrls;
    }
  }

  private final List<Library> myLibraries;

  ModuleLibraryTable(List<Library> libraries) {
    myLibraries = libraries;
  }

  @Override
  public Library[] getLibraries() {
    return myLibraries.toArray(new Library[0]);
  }

  @Override
  public ModifiableModel getModifiableModel() {
    List<Library> edited = new ArrayList<>(myLibraries);
    return new ModifiableModel() {
      private boolean myChanged;

      @Override
      public Library createLibrary(String name) {
        Library library = new SimpleLibrary(name, new ArrayList<>());
        edited.add(library);
        myChanged = true;
        return library;
      }

      @Override
      public void removeLibrary(Library library) {
        myChanged |= edited.remove(library);
      }

      @Override
      public Library[] getLibraries() {
        return edited.toArray(new Library[0]);
      }

      @Override
      public boolean isChanged() {
        return myChanged;
      }

      @Override
      public void commit() {
        myLibraries.clear();
        myLibraries.addAll(edited);
      }
    };
  }
}
