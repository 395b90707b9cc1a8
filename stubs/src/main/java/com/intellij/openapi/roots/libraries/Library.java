// Stand-in for the platform's Library: a named set of class and source roots (URLs) a module depends on.
package com.intellij.openapi.roots.libraries;

import java.util.List;

public interface Library {
  String getName();

  /** The URLs of the library's roots. */
  List<String> getRootUrls();
}
