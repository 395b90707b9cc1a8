// Stand-in for the platform's NamesValidator: tells a language's keywords and valid identifiers (for renames),
// registered per language under "com.intellij.lang.namesValidator".
package com.intellij.lang.refactoring;

import com.intellij.openapi.project.Project;

public interface NamesValidator {
  boolean isKeyword(String name, Project project);

  boolean isIdentifier(String name, Project project);
}
