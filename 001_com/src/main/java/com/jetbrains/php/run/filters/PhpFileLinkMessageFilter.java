/*
 * Turns bare file paths, with an optional ":line" suffix, into links, but only on lines that
 * contain the project's base path. applyRawFilterWithLineNumber skips the base-path check and
 * requires the line suffix.
 */
package com.jetbrains.php.run.filters;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.SystemIndependent;
import org.jetbrains.annotations.VisibleForTesting;

public class PhpFileLinkMessageFilter extends PhpErrorMessageFilter {

  /**
   * "/app/src/A.php:42" matches with group 2 "42"; "/app/src/A.php" alone does not match this
   * pattern.
   */
  public static final Pattern FILE_PATH_PATTERN_WITH_LINE =
    Pattern.compile(
      "(" + WHOLE_FILENAME_PATTERN + ")" +
      "(?::(\\d+))" // line number
    );

  @VisibleForTesting
  public static final Pattern FILE_PATH_PATTERN =
    Pattern.compile(
      "(" + WHOLE_FILENAME_PATTERN + ")" +
      "(?::(\\d+))?" // line number
    );

  private final @NonNls @SystemIndependent @Nullable String myBasePath;

  public PhpFileLinkMessageFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
    myBasePath = project.getBasePath();
  }

  @Override
  protected @NotNull Pattern getErrorMessagePattern() {
    return FILE_PATH_PATTERN;
  }

  @Override
  public PhpFilter.MyResult applyFilter(final @NotNull String line) {
    // With no base path every line is rejected. The substring check runs before any regex work.
    if (myBasePath == null || !line.contains(myBasePath)) return null;
    return super.applyFilter(line);
  }

  public MyResult applyRawFilterWithLineNumber(@NotNull String line) {
    return apply(FILE_PATH_PATTERN_WITH_LINE, line);
  }
}
