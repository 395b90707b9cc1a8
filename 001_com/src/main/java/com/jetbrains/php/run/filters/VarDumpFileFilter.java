package com.jetbrains.php.run.filters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VarDumpFileFilter extends PhpFilter {

  private static final Logger LOG = Logger.getInstance(VarDumpFileFilter.class);
  private static final String LINE_NUM_PATTERN = "\\d+";
  private static final Pattern PATTERN = Pattern.compile("(" + URLUtil.FILE_URL_PATTERN + ")#L(" + LINE_NUM_PATTERN + ")");
  private static final Pattern[] PATTERNS = new Pattern[]{PATTERN};

  public VarDumpFileFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Nullable
  public MyResult applyFilter(@NotNull String line) {
    return apply(line);
  }

  @Nullable
  public static MyResult apply(@NotNull String line) {
    return applyPatterns(line, PATTERNS);
  }

  private static MyResult applyPatterns(@NotNull String line, Pattern... patterns) {
    for (Pattern pattern : patterns) {
      try {
        // The bombed sequence throws ProcessCanceledException once matching runs past its time
        // limit, which the outer catch turns into a logged warning.
        Matcher matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
        if (matcher.find()) {
          String fileName = StringUtil.substringAfter(matcher.group(1), "file://");
          String lineNumberString = matcher.group(3);
          if (fileName == null || lineNumberString == null) {
            return null;
          }
          try {
            // Digits beyond int range, such as "99999999999", throw here and the line gets no
            // result.
            final int lineNumber = Integer.parseInt(lineNumberString);
            // The span runs from the start of the URL to the end of the digits, so "#L" is inside
            // the linked text.
            return new MyResult(fileName, lineNumber, matcher.start(1), matcher.end(3));
          }
          catch (NumberFormatException ignore) {
          }
          return null;
        }
      }
      catch (ProcessCanceledException e) {
        LOG.warn("Matching took too long for line: " + line);
        break;
      }
    }
    return null;
  }
}
