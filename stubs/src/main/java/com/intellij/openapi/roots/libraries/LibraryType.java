// Stand-in for the platform's LibraryType: a kind of library a plug-in declares (registered as com.intellij.library.type),
// with the action and editor the project structure settings offer for it (this host has no such settings view).
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.ui.LibraryEditorComponent;
import com.intellij.openapi.roots.libraries.ui.LibraryPropertiesEditor;
import com.intellij.openapi.roots.ui.configuration.FacetsProvider;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class LibraryType<P extends LibraryProperties<?>> {
  private final PersistentLibraryKind<P> myKind;

  protected LibraryType(PersistentLibraryKind<P> kind) {
    myKind = kind;
  }

  public PersistentLibraryKind<P> getKind() {
    return myKind;
  }

  /** The name of the action making a library of this type; null: no such action. */
  public abstract String getCreateActionName();

  public abstract NewLibraryConfiguration createNewLibrary(JComponent parentComponent, VirtualFile contextDirectory, Project project);

  public abstract LibraryPropertiesEditor createPropertiesEditor(LibraryEditorComponent<P> editorComponent);

  /** Whether a library of this type may be added to the module. */
  public boolean isSuitableModule(Module module, FacetsProvider facetsProvider) {
    return true;
  }

  public Icon getIcon(P properties) {
    return null;
  }
}
