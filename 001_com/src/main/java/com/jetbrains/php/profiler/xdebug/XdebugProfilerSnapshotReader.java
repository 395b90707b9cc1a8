package com.jetbrains.php.profiler.xdebug;

import com.google.common.io.CountingInputStream;
import com.jetbrains.php.profiler.PhpSnapshotFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads an Xdebug profiler snapshot (the cachegrind format) line by line: "key=value" lines ("fl=", "fn=", "cfn=",
 * "calls=") and cost lines. Progress is the share of the file's bytes read from disk, so it holds for compressed files
 * too.
 */
public class XdebugProfilerSnapshotReader {
  private final BufferedReader myReader;
  private final CountingInputStream myFileStream;
  private final long myFileLength;
  private long myOffset;

  /**
   * @param dataStream the snapshot's text (decompressed when the file is compressed)
   * @param fileStream the file as read from disk, which counts the bytes read
   * @param fileLength the file's length on disk
   */
  public XdebugProfilerSnapshotReader(@NotNull InputStream dataStream, @NotNull CountingInputStream fileStream, long fileLength) {
    myReader = new BufferedReader(new InputStreamReader(dataStream, StandardCharsets.UTF_8));
    myFileStream = fileStream;
    myFileLength = fileLength;
  }

  /** The next line, or null at the end of the file. */
  public @Nullable String rawNextLine() throws IOException {
    final String line = myReader.readLine();
    if (line != null) {
      // Counts characters, plus one for the line break readLine drops, whatever that break's
      // length.
      myOffset += line.length() + 1;
    }
    return line;
  }

  /** The next line; at the end of the file an empty one, as the blank line that ends a block. */
  public @NotNull String nextLine() throws IOException {
    final String line = rawNextLine();
    // Mapping the end of the file to "" lets loops that wait for a block's closing blank line stop
    // there too.
    return line != null ? line : "";
  }

  /** The value of the next line, which must start with the prefix. */
  public @NotNull String parseNextLine(@NotNull String prefix, @NotNull String errorMessage) throws IOException, PhpSnapshotFormatException {
    return parseLine(nextLine(), prefix, errorMessage);
  }

  /** The value after the prefix the line must start with: for "fn=(2) main" and "fn=", "(2) main". */
  public static @NotNull String parseLine(@NotNull String line, @NotNull String prefix, @NotNull String errorMessage)
    throws PhpSnapshotFormatException {
    final String value = tryParseLine(line, prefix);
    if (value == null) {
      throw new PhpSnapshotFormatException(errorMessage + ": " + line);
    }
    return value;
  }

  /** The value after the prefix, or null when the line does not start with it. */
  public static @Nullable String tryParseLine(@NotNull String line, @NotNull String prefix) {
    // The match is exact and case-sensitive. The value keeps any spaces after the prefix, and a
    // bare "fn=" gives "".
    return line.startsWith(prefix) ? line.substring(prefix.length()) : null;
  }

  /** How much of the file is read, from 0 to 1. */
  public double getFraction() {
    // Counts bytes from disk, which the buffered reader reads ahead of parsing, so the result is
    // capped at 1. For example, 500 of 2000 bytes gives 0.25. A zero or unknown length counts as
    // done.
    return myFileLength > 0 ? Math.min(1.0, (double)myFileStream.getCount() / myFileLength) : 1.0;
  }

  /** Where in the snapshot's text reading stands (characters of the lines read). */
  public long getOffset() {
    return myOffset;
  }
}
