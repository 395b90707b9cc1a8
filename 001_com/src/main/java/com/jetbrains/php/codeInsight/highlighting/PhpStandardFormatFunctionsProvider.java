/*
 * Registers printf, sprintf and fprintf as format functions, each paired with an index. The index
 * is 0 for the first two and 1 for fprintf, whose format string comes after a stream argument.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpCustomFormatFunction;
import com.jetbrains.php.config.PhpCustomFormatFunctionsProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpStandardFormatFunctionsProvider implements PhpCustomFormatFunctionsProvider {
  /**
   * Filled once when the class loads and shared by every call afterwards.
   */
  private static final Set<PhpCustomFormatFunction> ourFunctions;

  static {
    ourFunctions = new HashSet<>();
    ourFunctions.add(new PhpCustomFormatFunction("\\printf", 0));
    ourFunctions.add(new PhpCustomFormatFunction("\\sprintf", 0));
    ourFunctions.add(new PhpCustomFormatFunction("\\fprintf", 1));
  }

  @Override
  public @NotNull Collection<PhpCustomFormatFunction> getCustomFormatFunctions(Project project) {
    // The project argument is ignored, and every caller gets the same mutable set rather than a
    // copy.
    return ourFunctions;
  }
}
