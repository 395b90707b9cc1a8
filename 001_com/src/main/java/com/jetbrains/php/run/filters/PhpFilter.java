/*
 * Shared base for console filters that find file locations in process output and make them
 * clickable. Subclasses implement applyFilter(String) to find a path and line in one line. The
 * final applyFilter(String, int) moves the offsets of that result into the coordinates of the
 * whole text and attaches a link resolved through the path mapper. The regex pieces for drive
 * letters, file names and extensions are defined here for subclasses to build their patterns from.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFilter implements Filter {
  private static final Logger LOG = Logger.getInstance(PhpFilter.class);

  protected static final String DISK_PATTERN = "\\p{Alpha}:";
  protected static final String FILENAME_PATTERN = "[^.:<>/\\?\\\\]+";
  protected static final String EXTENSION_PATTERN = "\\.[^:<>/\\?\\\\]+";
  /**
   * A path must start with / or \ and may not contain a colon after that, which keeps a trailing
   * ":12" out of the path. WHOLE_FILENAME_PATTERN adds an optional drive such as "C:", so
   * "C:\app\a.php" matches.
   */
  protected static final String PATTERN = "(?:/|\\\\)[^:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")?"; // path
  protected static final String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;

  private final PhpPathMapper myPathMapper;
  private final Project myProject;

  public PhpFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
    myProject = project;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Path mapper: " + pathMapper);
    }
  }

  public static class MyResult {
    private final @NotNull String myFileName;
    private final int myLineNumber;
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;

    public MyResult(@NotNull final String fileName, final int lineNumber, final int highlightStartOffset, final int highlightEndOffset) {
      myFileName = fileName;
      myLineNumber = lineNumber;
      myHighlightStartOffset = highlightStartOffset;
      myHighlightEndOffset = highlightEndOffset;
    }

    public @NotNull String getPath() {
      return myFileName;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public int getHighlightStartOffset() {
      return myHighlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return myHighlightEndOffset;
    }

    /**
     * Returns null when the mapper finds no local file; applyFilter then still highlights the
     * range, just without a link. Output lines count from 1 and the link counts from 0, so 12
     * becomes 11, while 0 and -1 (no line) both become 0.
     */
    public @Nullable HyperlinkInfo createHyperlinkInfo(Project project, PhpPathMapper mapper) {
      final VirtualFile file = mapper.getLocalFile(getPath());
      if (file == null) return null;

      return new OpenFileHyperlinkInfo(project, file, Math.max(getLineNumber() - 1, 0));
    }
  }

  public final Result applyFilter(final @NotNull String line, final int entireLength) {
    final MyResult result = applyFilter(line);
    if (result == null) return null;

    final HyperlinkInfo hyperlinkInfo = result.createHyperlinkInfo(myProject, getPathMapper(myProject));
    // entireLength is where this line ends within the whole text, so the line starts at
    // entireLength minus its length. Example: entireLength 50 and a 20-character line give
    // startPos 30, so offsets 5..12 become 35..42.
    final int startPos = entireLength - line.length();
    final int start = startPos + result.getHighlightStartOffset();
    final int end = startPos + result.getHighlightEndOffset();

    // Ranges that start before the text, run past its end or are reversed are logged and dropped.
    if (start < 0 || end > entireLength || start > end) {
      LOG.warn("Failed to highlight range at " + startPos + ":(" + start + ", " + end + ") in '" + line + "'");
      return null;
    }

    return new Result(start, end, hyperlinkInfo);
  }

  /**
   * Returns the mapper given to the constructor whatever project is passed.
   */
  protected PhpPathMapper getPathMapper(@NotNull Project project) {
    return myPathMapper;
  }

  public abstract @Nullable MyResult applyFilter(@NotNull String line);
}
