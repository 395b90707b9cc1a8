/*
 * Reads the coverage answer: a file count, then for each file its name, a line count and that many
 * line numbers. The files are kept in a LinkedHashMap, so they stay in the order the debugger sent
 * them.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to GetCodeCoverageRequest (type 11014): for each file the script ran, its name and the
 * one-based lines it ran.
 */
public class GetCodeCoverageResponse extends ZendDebugResponse {
  private final Map<String, int[]> myCoveredLines = new LinkedHashMap<>();

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    int fileCount = in.readInt();
    for (int i = 0; i < fileCount; i++) {
      String fileName = ZendDebugUtil.readString(in);
      // The array is sized from the count read just before the lines. For example, a count of 3
      // followed by 5, 7 and 9 gives [5, 7, 9]. If a file name repeats, the later entry replaces
      // the earlier one.
      int[] lines = new int[in.readInt()];
      for (int j = 0; j < lines.length; j++) {
        lines[j] = in.readInt();
      }
      myCoveredLines.put(fileName, lines);
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(super.toString());
    // Each file adds " name[lines]" to the text, for example " a.php[5, 7, 9]".
    myCoveredLines.forEach((file, lines) -> builder.append(' ').append(file).append(Arrays.toString(lines)));
    return builder.toString();
  }
}
