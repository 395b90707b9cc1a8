// Stand-in for the platform's NewLibraryConfiguration: what the "new library" action of a library type makes.
package com.intellij.openapi.roots.libraries;

public abstract class NewLibraryConfiguration {
}
