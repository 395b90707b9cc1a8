// Stand-in for the platform's LineReader: the lines of a stream as bytes, without their line ends (\n, \r or \r\n).
package com.intellij.util.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LineReader {
  private final InputStream myInput;

  public LineReader(InputStream input) {
    myInput = input;
  }

  public List<byte[]> readLines() throws IOException {
    List<byte[]> lines = new ArrayList<>();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int previous = -1;
    for (int b = myInput.read(); b != -1; b = myInput.read()) {
      if (b == '\n' && previous == '\r') {
        previous = b;
        continue;
      }
      if (b == '\n' || b == '\r') {
        lines.add(line.toByteArray());
        line.reset();
      }
      else {
        line.write(b);
      }
      previous = b;
    }
    if (line.size() > 0) lines.add(line.toByteArray());
    return lines;
  }
}
