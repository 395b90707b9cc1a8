/*
 * Supplies the default console filters for a project: getDefaultFilters returns a fixed array of
 * six filters, each built with the project and a mapper from its own separate
 * PhpPathMapper.createDefaultMapper() call. Nothing else is configured here.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.Filter;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public final class PhpStackTraceFilterProvider implements ConsoleFilterProvider {

  @Override
  public Filter @NotNull [] getDefaultFilters(@NotNull Project project) {
    return new Filter[]{
      new PhpErrorMessageFilter(project, PhpPathMapper.createDefaultMapper()),
      new XdebugCallStackFilter(project, PhpPathMapper.createDefaultMapper()),
      new PhpFileLinkMessageFilter(project, PhpPathMapper.createDefaultMapper()),
      new PhpVarDumpClassLinkMessageFilter(project, PhpPathMapper.createDefaultMapper()),
      new VarDumpClassLinkMessageFilter(project, PhpPathMapper.createDefaultMapper()),
      new VarDumpFileFilter(project, PhpPathMapper.createDefaultMapper())
    };
  }
}
