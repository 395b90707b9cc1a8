// Stand-in for the platform's LibraryProperties: the settings a library of a kind keeps.
package com.intellij.openapi.roots.libraries;

public abstract class LibraryProperties<T> {
}
