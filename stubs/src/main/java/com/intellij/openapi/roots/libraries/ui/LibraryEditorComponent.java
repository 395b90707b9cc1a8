// Stand-in for the platform's LibraryEditorComponent: the library editor a library type's properties editor is part of.
package com.intellij.openapi.roots.libraries.ui;

import com.intellij.openapi.roots.libraries.LibraryProperties;

public interface LibraryEditorComponent<P extends LibraryProperties<?>> {
}
