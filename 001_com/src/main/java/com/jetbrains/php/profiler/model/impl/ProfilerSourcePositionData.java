/*
 * Immutable value for a recorded file path and line. Equality and hashCode use both fields, so
 * positions can serve as map keys, and toString gives path:line.
 */
package com.jetbrains.php.profiler.model.impl;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Where a profiled callable stands: the file path as the snapshot records it and the line (zero-based).
 */
public final class ProfilerSourcePositionData {
  private final @NotNull String myFilePath;
  private final int myLineNumber;

  public ProfilerSourcePositionData(@NotNull String filePath, int lineNumber) {
    myFilePath = filePath;
    myLineNumber = lineNumber;
  }

  public static @NotNull ProfilerSourcePositionData createSourcePosition(@NotNull String filePath, int lineNumber) {
    // The factory interns the path through the shared interner so that positions in the same file
    // share one string. The plain constructor keeps the string it is given.
    return new ProfilerSourcePositionData(CallableImpl.INTERNER.intern(filePath), lineNumber);
  }

  public @NotNull String getFilePath() {
    return myFilePath;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ProfilerSourcePositionData other)) return false;
    // Comparing the int first skips the string comparison whenever the lines differ.
    return myLineNumber == other.myLineNumber && myFilePath.equals(other.myFilePath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFilePath, myLineNumber);
  }

  @Override
  public String toString() {
    return myFilePath + ":" + myLineNumber;
  }
}
