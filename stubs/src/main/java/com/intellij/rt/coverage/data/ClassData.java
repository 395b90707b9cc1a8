// Stand-in for the coverage runtime's ClassData: the coverage of one unit of code (for PHP, a file): its lines by number.
package com.intellij.rt.coverage.data;

public class ClassData {
  private final String myName;
  private LineData[] myLines = new LineData[0];

  public ClassData(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  /** The lines by number (an entry is null where no code stands). */
  public LineData[] getLines() {
    return myLines;
  }

  public void setLines(LineData[] lines) {
    myLines = lines;
  }
}
