// Stand-in for the platform's PathMacroFilter: tells which stored elements and attributes keep their paths as written
// (no path macros such as $PROJECT_DIR$ put in or taken out).
package com.intellij.openapi.application;

import org.jdom.Attribute;
import org.jdom.Element;

import org.jetbrains.annotations.NotNull;

public abstract class PathMacroFilter {
  public boolean skipPathMacros(@NotNull Element element) {
    return false;
  }

  public boolean skipPathMacros(@NotNull Attribute attribute) {
    return false;
  }

  public boolean recursePathMacros(@NotNull Attribute attribute) {
    return false;
  }
}
