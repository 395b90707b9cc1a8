// Stand-in for the platform's LibraryPropertiesEditor: the form editing a library's properties.
package com.intellij.openapi.roots.libraries.ui;

public abstract class LibraryPropertiesEditor {
}
