/*
 * Turns file references in PHPUnit and PHP stack-trace console lines into clickable links, and
 * rewrites TeamCity-style service messages into readable traces. applyFilter tries three regexes
 * in PATTERNS_LIST order. The position of the first one that matches selects, from the parallel
 * group arrays, which groups hold the path, the highlighted span and the line number. The path is
 * then mapped to a local file through the path mapper, and the link is grayed when that file lies
 * outside project content. The raw path and line of the last parsed line are kept in mutable
 * fields for callers to read.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.ui.NamedColorUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitFilter implements Filter {
  private static final Logger LOG = Logger.getInstance(PhpUnitFilter.class);
  /**
   * Lines longer than this are ignored outright, which bounds regex cost on top of the
   * time-limited matching below.
   */
  private static final int MAX_LINE_LENGTH = 1024;
  /**
   * Read once from the global scheme when the class loads; applyFilter clones it for each result,
   * so recoloring never alters this shared instance.
   */
  private static final TextAttributes HYPERLINK_ATTRIBUTES =
    EditorColorsManager.getInstance().getGlobalScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);
  private static final String DISK_PATTERN = "\\p{Alpha}:";
  /**
   * Excludes separators and colons, so it matches only the last path segment before the extension.
   */
  private static final String FILENAME_PATTERN = "[^<>:\\?/\\\\]+";
  public static final String EXTENSION_PATTERN = "\\." + "[^<>\"':/\\?\\\\\\(\\)]+";
  private static final String PATTERN = "(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")";
  private static final String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")";
  private static final String LINE_NUM_PATTERN = ":?((\\d+)|\\((\\d+)\\))";
  /**
   * Matches a PHPUnit frame such as "  at /app/FooTest.php:12" that must end with a newline. Group
   * 2 is the path and group 3 the line; for "/app/FooTest.php:(12)" group 3 is "(12)", so the
   * digits are re-read from group 6 as "12".
   */
  private static final Pattern PHPUNIT_PATTERN_ERROR = Pattern.compile(
    "^\\s*at\\s(((?:" + DISK_PATTERN + ")?(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")):(:?((\\d+)|\\((\\d+)\\))))[^\n]*\n");
  /**
   * Matches a PHP backtrace frame such as "#0 /app/foo.php(12): bar()" ending in a newline. Group
   * 5 is "/app/foo.php", group 4 is the highlighted "/app/foo.php(12)" and group 6 is the line
   * "12".
   */
  private static final Pattern PHP_REGULAR_PATTERN_ERROR = Pattern.compile(
    "^\\s*[#]:?((\\d+)|\\((\\d+)\\))\\s*(((?:" + DISK_PATTERN + ")?(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + "))[(](:?((\\d+)|\\((\\d+)\\)))[)])[^\n]*\n");
  /**
   * Fallback that finds a path anywhere in the line, followed either by a line number or by the
   * end of input; in the end-of-input case group 4 is null, so the line number becomes 0.
   */
  private static final Pattern PHP_UNIT_FILENAME_URL_LINE_NUM = Pattern.compile(
    "[\\W+]?(((?:" + DISK_PATTERN + ")?(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + "))(:?((\\d+)|\\((\\d+)\\))|$))");
  private static final List<Pattern> PATTERNS_LIST = new ArrayList<>();
  /**
   * These arrays are indexed by the position of the matching pattern in PATTERNS_LIST:
   * fileNameGroups gives the path group, referenceGroups the group whose span is highlighted, and
   * lineNumberGroups the line-number group.
   */
  private static final int[] fileNameGroups = {2, 5, 2, 2};
  private static final int[] referenceGroups = {2, 4, 2, 2};
  private static final int[] lineNumberGroups = {3, 6, 4};
  private final @NotNull Project myProject;
  private final @NotNull PhpPathMapper myPathMapper;
  /**
   * Raw, unmapped path and line of the last line that got as far as parsing. They are set before
   * the local file is resolved, so they change even when no link is produced.
   */
  private String filteredFileName;
  private int filteredLineNumber;

  public PhpUnitFilter(@NotNull Project project) {
    this(project, PhpPathMapper.createDefaultMapper());
  }

  @NonInjectable
  public PhpUnitFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    myProject = project;
    myPathMapper = pathMapper;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Path mapper: " + pathMapper);
    }
  }

  @Override
  public @Nullable Result applyFilter(@NotNull String line, int entireLength) {
    if (line.length() > MAX_LINE_LENGTH) {
      return null;
    }
    Matcher m = null;
    boolean wasAppropriatePatternFound = false;
    int index = 0;
    for (Pattern p : PATTERNS_LIST) {
      try {
        // The bombed sequence aborts matching with ProcessCanceledException once the 1000 ms
        // budget is spent, so one pathological line cannot stall the console; index records which
        // pattern matched.
        m = p.matcher(StringUtil.newBombedCharSequence(line, 1000));
        if (m.find()) {
          wasAppropriatePatternFound = true;
          break;
        }
        else {
          ++index;
        }
      }
      catch (ProcessCanceledException e) {
        LOG.warn("Matching took too long for line: " + line);
        return null;
      }
    }
    if (!wasAppropriatePatternFound) {
      return null;
    }
    int numberOfReferenceGroup = referenceGroups[index];
    String fileName = m.group(fileNameGroups[index]);
    // Paths that start with two slashes or two backslashes never get a link.
    if (!fileName.startsWith("//") && !fileName.startsWith("\\\\")) {
      // The path groups use [^<>:]*, which can span a newline, so embedded newlines are removed
      // before the path is used.
      fileName = fileName.replace("\n", "");
      String lineNumberString = tryGetLineNumberString(m, lineNumberGroups[index]);
      // A captured line number that still has parentheses, such as "(12)", is replaced by group 6,
      // which holds the bare digits in the first and third patterns.
      if (lineNumberString != null && StringUtil.containsAnyChar(lineNumberString, "()")) {
        lineNumberString = tryGetLineNumberString(m, 6);
      }

      fileName = fileName.trim();
      int lineNumber;
      try {
        // A missing line number yields 0; digits too large for an int throw, and then the line
        // gets no link.
        lineNumber = StringUtil.isEmpty(lineNumberString) ? 0 : Integer.parseInt(lineNumberString);
      }
      catch (NumberFormatException e) {
        return null;
      }

      filteredFileName = fileName;
      filteredLineNumber = lineNumber;

      // Maps the reported path to a local one; an unmapped path, a non-file or a file unknown to
      // the local file system gives no link.
      fileName = getPathMapper(myProject).getLocalPath(fileName);
      if (fileName == null) {
        return null;
      }
      File file = new File(fileName);
      if (!file.isFile()) {
        return null;
      }

      VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(file);
      if (vFile == null) {
        return null;
      }
      else {
        // entireLength is the end offset of this line in the whole console text, so match offsets
        // are shifted to absolute ones. With entireLength 500 and a 40-character line, a group
        // spanning 5..20 is highlighted at 465..480.
        int textStartOffset = entireLength - line.length();
        int highlightStartOffset = textStartOffset + m.start(numberOfReferenceGroup);
        int highlightEndOffset = textStartOffset + m.end(numberOfReferenceGroup);
        OpenFileHyperlinkInfo info = new OpenFileHyperlinkInfo(myProject, vFile, Math.max(lineNumber - 1, 0));
        TextAttributes attributes = HYPERLINK_ATTRIBUTES.clone();
        // Files outside project content get the inactive text color for both the text and the
        // underline effect.
        if (!ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(vFile)) {
          Color color = NamedColorUtil.getInactiveTextColor();
          attributes.setForegroundColor(color);
          attributes.setEffectColor(color);
        }
        return new Result(highlightStartOffset, highlightEndOffset, info, attributes);
      }
    }
    else {
      return null;
    }
  }

  /**
   * Subclasses can override this to choose a mapper per project; this implementation ignores the
   * argument and returns the constructor's mapper.
   */
  protected @NotNull PhpPathMapper getPathMapper(@NotNull Project project) {
    return myPathMapper;
  }

  /**
   * Returns null both when the group took no part in the match and when the index does not exist
   * for this pattern, since Matcher.group throws for an unknown index.
   */
  private static @Nullable String tryGetLineNumberString(Matcher m, int group) {
    try {
      return m.group(group);
    }
    catch (Exception ex) {
      return null;
    }
  }

  public int getFilteredLineNumber() {
    return filteredLineNumber;
  }

  public String getFilteredFileName() {
    return filteredFileName;
  }

  /**
   * Rebuilds a stack trace from text split on ##traceline##. The first piece is kept as a header
   * and the last is appended unchanged. Each middle piece is split on ## into method, path, line
   * and an ignored fourth token, then written as a tab plus "at path:line method()" and the
   * escaped newline |n. For example, "head##traceline##foo##/a.php##12##x##traceline##tail"
   * becomes "head", a tab, "at /a.php:12 foo()|ntail". Text without the separator is returned as
   * is.
   */
  public static @NotNull String getTrace(@NotNull String line) {
    List<String> stringList = StringUtil.split(line, "##traceline##");
    if (stringList.size() <= 1) {
      return line;
    }
    Iterator<String> iterator = stringList.iterator();
    StringBuilder result = new StringBuilder();
    result.append(iterator.next());
    while (iterator.hasNext()) {
      String traceLine = iterator.next();
      if (!iterator.hasNext()) {
        //we don't know a trailer how looks like
        result.append(traceLine);
        break;
      }
      List<String> lineTokens = StringUtil.split(traceLine, "##");
      // A middle piece without exactly four tokens keeps only its first token as a frame, and a
      // piece with no tokens is dropped.
      if (lineTokens.size() != 4) {
        if (!lineTokens.isEmpty()) {
          result.append("\tat ").append(lineTokens.get(0)).append("|n");
        }
        continue;
      }

      final String method = lineTokens.get(0);
      final String path = lineTokens.get(1);
      final String lineNumber = lineTokens.get(2);
      String location = path + ":" + lineNumber + " " + method + "()";
      result.append("\tat ").append(location).append("|n");
    }
    return result.toString();
  }

  /**
   * Converts one service-message line into readable text. A testFailed message with details
   * becomes a trace via getTrace, and ##exception gives its message followed by its trace. ##error
   * gives "type: message" and an "at file:line" frame, or just the message in the shorter form, or
   * an empty string if neither form matches. Any other line, and an ##exception line that does not
   * match, comes back unchanged.
   */
  public static @NotNull String pretify(@NotNull String line) {
    if (line.startsWith("##teamcity[testFailed") && line.contains("details")) {
      return getTrace(line);
    }
    if (line.startsWith("##exception")) {
      Pattern exceptionPattern = Pattern.compile("##exception\\Q[\\Emessage='([^']*)'\\strace='([^']*)'[^]]*\\Q]\\E");
      Matcher m = exceptionPattern.matcher(StringUtil.newBombedCharSequence(line, 1000));
      if (m.find()) {
        String message = m.group(1);
        String trace = m.group(2);
        return message + "\n" + getTrace(trace);
      }
    }
    else if (line.startsWith("##error")) {
      Pattern exceptionPattern = Pattern.compile("##error\\Q[\\Etype='([^']*)'\\smessage=#([^#]*)#\\sfile='([^']*)'\\sline='([^']*)'[^]]*\\Q]\\E");
      Matcher m = exceptionPattern.matcher(StringUtil.newBombedCharSequence(line, 1000));
      if (m.find()) {
        String type = m.group(1);
        String message = m.group(2);
        String file = m.group(3);
        String lineNumber = m.group(4);
        return type + ": " + message + "\n" + "\tat " + file + ":" + lineNumber + "\n";
      }
      else {
        Pattern pattern = Pattern.compile("##error\\Q[\\Emessage=#([^#]*)#\\Q]\\E");
        Matcher matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000));
        if (matcher.find()) {
          return matcher.group(1);
        }
        return "";
      }
    }
    return line;
  }

  static {
    // Order matters: the first pattern that matches decides which group arrays apply, so the broad
    // fallback pattern is placed last.
    PATTERNS_LIST.add(PHPUNIT_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_REGULAR_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_UNIT_FILENAME_URL_LINE_NUM);
  }
}
