/*
 * Finds a PHP error location of the form "in <path> on line <n>" at the end of a console line and
 * returns the path, the line number and the span to highlight. Subclasses change what is matched
 * by overriding getErrorMessagePattern. Both the instance filter and the static apply(String)
 * delegate to apply(Pattern, String), which does the matching.
 */
package com.jetbrains.php.run.filters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpErrorMessageFilter extends PhpFilter {
  private static final Pattern ERROR_MESSAGE_PATTERN =
    Pattern.compile("in\\s(" + WHOLE_FILENAME_PATTERN + ")" + // filename
                    "\\son\\sline\\s(\\p{Digit}*)" + // line number
                    "$"
    );

  /**
   * Adds an alternative for the "in <path>:<line>" form, with an optional drive letter. The
   * alternative has no capturing groups of its own.
   */
  public static final Regex GENERALIZED_ERROR_MESSAGE_REGEX = new Regex(ERROR_MESSAGE_PATTERN + "|in\\s(?:" + DISK_PATTERN + ")" +
                                                                        "?" + PATTERN + ":\\d*" + // line number
                                                                        "$");

  private static final Logger LOG = Logger.getInstance(PhpErrorMessageFilter.class);

  public PhpErrorMessageFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Override
  public MyResult applyFilter(final @NotNull String line) {
    return apply(getErrorMessagePattern(), line);
  }

  protected @NotNull Pattern getErrorMessagePattern() {
    return ERROR_MESSAGE_PATTERN;
  }

  /**
   * Scans {@code line} for the well-known error message and returns the file name and the line number from it, if found.
   *
   * @param line the line of text where to look for the error message.
   * @return file name and line number or {@code null}.
   */
  public static @Nullable MyResult apply(@NotNull String line) {
    return apply(ERROR_MESSAGE_PATTERN, line);
  }

  protected static @Nullable MyResult apply(@NotNull Pattern pattern, @NotNull String line) {
    try {
      // The bombed sequence limits how long the regex may run on this line. When time runs out it
      // throws ProcessCanceledException, which is caught below.
      final Matcher m = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000));
      if (m.find()) {
        final String fileName = m.group(1);
        // A pattern with a single group gives no line number. In that case -1 is used and the
        // highlight ends at the end of the path instead of the end of the number.
        final String lineNumberStr = m.groupCount() > 1 ? m.group(2) : null;

        if (fileName == null) {
          return null;
        }

        try {
          // \p{Digit}* can match nothing, as in a line ending "on line " with no digits. Then
          // parseInt("") throws and the method returns null. Digits too long for an int fail the
          // same way.
          final int lineNumber = lineNumberStr != null ? Integer.parseInt(lineNumberStr) : -1;
          return new MyResult(fileName, lineNumber, m.start(1), m.end(lineNumberStr != null ? 2 : 1));
        }
        catch (NumberFormatException e) {
          // ignore
        }
      }
    }
    catch (ProcessCanceledException e) {
      // A timed-out match is logged and treated as no match instead of being rethrown.
      LOG.warn("Matching took too long for line: " + line);
    }

    return null;
  }
}
