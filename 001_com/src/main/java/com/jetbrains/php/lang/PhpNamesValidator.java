/*
 * Gives rename refactorings PHP's rules for reserved keywords and valid identifiers, delegating
 * both checks to PhpLangUtil and ignoring the project argument.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class PhpNamesValidator implements NamesValidator {

  @Override
  public boolean isKeyword(final @NotNull String name, Project project) {
    return PhpLangUtil.isPhpReservedKeyword(name);
  }

  @Override
  public boolean isIdentifier(final @NotNull String name, final Project project) {
    return PhpLangUtil.isPhpIdentifier(name);
  }
}
