package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * A line breakpoint in the file at the URL; the line is 0-based here and 1-based on the wire. With
 * a condition it is a "conditional" breakpoint whose expression travels base64-encoded.
 */
public class LineBreakpointSetRequest extends BreakpointSetRequest {
  private static final String PARAMETER_FILE = "f";

  public LineBreakpointSetRequest(@NotNull String fileUrl, int line) {
    super("line");
    addPosition(fileUrl, line);
  }

  public LineBreakpointSetRequest(@NotNull String fileUrl, int line, @NotNull String condition, @NotNull String encoding) {
    // The conditional type sends the same position as a line breakpoint, plus the expression as
    // the command's data.
    super("conditional");
    addPosition(fileUrl, line);
    setData(condition, encoding);
  }

  private void addPosition(@NotNull String fileUrl, int line) {
    addParameter(PARAMETER_FILE, fileUrl);
    addParameter(PARAMETER_NAME, line + 1);
  }
}
