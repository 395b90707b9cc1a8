/*
 * Finds a file path followed by ":" and a line number at the end of an Xdebug call stack line, and
 * returns the path, the line number and the span from the path's start to the end of the digits.
 * Lines up to the size limit try two full-line patterns in order. Longer lines try only a
 * whitespace-led, end-anchored pattern on their tail. The first pattern that matches decides the
 * result, and a matching run that takes too long stops the search.
 */
package com.jetbrains.php.run.filters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugCallStackFilter extends PhpFilter {

  private static final Logger LOG = Logger.getInstance(XdebugCallStackFilter.class);
  /**
   * Used both as the tail length kept from long lines and as the threshold that picks the short
   * pattern.
   */
  protected static final int MAX_LINE_SIZE = 1000;
  private static final String LINE_NUM_PATTERN = "(?:\\d+)";
  /**
   * Needs whitespace before the path and the path, colon and digits at the line end, allowing one
   * trailing whitespace character. Group 2 is the path, which may start with a drive letter and
   * "/" or "\\", and group 3 is the line number.
   */
  private static final Pattern SHORT_PATTERN = Pattern.compile("\\s(((?:\\p{Alpha}:)?(?:/|\\\\)[^:]*[^.:<>/\\?\\\\]+(?:\\.[^:<>/\\?\\\\]+)?)[:](" +
                                                               LINE_NUM_PATTERN + "))\\s?$");
  /**
   * Matches a frame that starts with a number such as "0.0012", then optional further digits and
   * free text, then a path and line number at the line end.
   */
  private static final Pattern PATTERN_1 = Pattern.compile("^\\s*(?:0|(?:[1-9][\\d]*))[.]\\d*\\s*\\d*\\s*(?:[^/\\w]|(?:\\w[^:]))*(((?:\\p{Alpha}:)?(?:/|\\\\)[^:]*[^.:<>/\\?\\\\]+(?:\\.[^:<>/\\?\\\\]+)?)[:](" +
                                                           LINE_NUM_PATTERN + "))\\s?$");
  /**
   * Matches a line that starts with "PHP" and three whitespace characters, followed by two
   * space-free tokens and then the path and line. Unlike the others, it is not anchored to the
   * line end.
   */
  private static final Pattern PATTERN_2 = Pattern.compile("^PHP\\s\\s\\s(?:[^\\s]+)\\s(?:[^\\s]+)\\s(((?:\\p{Alpha}:)?(?:/|\\\\)[^:]*[^.:<>/\\?\\\\]+(?:\\.[^:<>/\\?\\\\]+)?)[:](" +
                                                           LINE_NUM_PATTERN + "))");
  private static final Pattern[] PATTERNS = new Pattern[]{
    PATTERN_1, PATTERN_2
  };

  public XdebugCallStackFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Nullable
  public MyResult applyFilter(@NotNull String line) {
    return apply(line);
  }

  @Nullable
  public static MyResult apply(@NotNull String line) {
    // Lines over 1000 characters keep only their last 1000, and only the end-anchored short
    // pattern runs on them, so a frame path near the end still links; offsets in that tail are
    // moved by the length cut off, so they stay relative to the whole line.
    return line.length() > MAX_LINE_SIZE ? applyPatterns(line.substring(line.length() - MAX_LINE_SIZE), line.length() - MAX_LINE_SIZE, SHORT_PATTERN) :
           applyPatterns(line, 0, PATTERNS);
  }

  private static MyResult applyPatterns(@NotNull String line, int offset, Pattern... patterns) {
    for (Pattern pattern : patterns) {
      try {
        Matcher matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
        if (matcher.find()) {
          String fileName = matcher.group(2);
          String lineNumberString = matcher.group(3);
          if (fileName == null || lineNumberString == null) {
            return null;
          }
          try {
            final int lineNumber = Integer.parseInt(lineNumberString);
            // Offset is zero for whole lines. For a 1500-character line, it is 500, so a match at
            // tail index 20 starts at 520 in the full line.
            return new MyResult(fileName, lineNumber, offset + matcher.start(2), offset + matcher.end(3));
          }
          catch (NumberFormatException ignore) {
          }
          return null;
        }
      }
      catch (ProcessCanceledException e) {
        // After a timeout the remaining patterns are skipped and the line gets no result.
        LOG.warn("Matching took too long for line: " + line);
        break;
      }
    }
    return null;
  }
}
