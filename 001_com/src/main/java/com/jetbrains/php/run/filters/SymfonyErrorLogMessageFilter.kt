package com.jetbrains.php.run.filters

import com.intellij.openapi.project.Project
import com.jetbrains.php.util.pathmapper.PhpPathMapper
import java.util.regex.Pattern

/**
 * Matches Symfony log lines whose pipe-delimited level column is ERROR or CRITICA.
 */
class SymfonyErrorLogMessageFilter(
  project: Project,
  pathMapper: PhpPathMapper,
) : PhpErrorMessageFilter(project, pathMapper) {
  override fun getErrorMessagePattern(): Pattern = SYMFONY_ERROR_LOG_MESSAGE_PATTERN

  companion object {
    /**
     * The level column must sit between the first two pipes, with optional spaces around it;
     * "CRITICA" matches a truncated CRITICAL column.
     */
    val SYMFONY_ERROR_LOG_MESSAGE_PATTERN: Pattern = Pattern.compile("^[^|]+\\|\\s*(ERROR|CRITICA)\\s*\\|.+$")
  }
}
