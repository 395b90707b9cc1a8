/*
 * Supplies custom format functions to consumers of PhpCustomFormatFunctionsProvider by reading
 * them from the project's PhpCustomFormatFunctionsConfiguration. It keeps no state of its own and
 * returns the configuration's function collection on every call.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpCustomFormatFunction;
import com.jetbrains.php.config.PhpCustomFormatFunctionsConfiguration;
import com.jetbrains.php.config.PhpCustomFormatFunctionsProvider;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpCustomFormatFunctionsFromSettingsProvider implements PhpCustomFormatFunctionsProvider {
  @Override
  @NotNull
  public Collection<PhpCustomFormatFunction> getCustomFormatFunctions(final Project project) {
    return PhpCustomFormatFunctionsConfiguration.getInstance(project).getFunctions();
  }
}
