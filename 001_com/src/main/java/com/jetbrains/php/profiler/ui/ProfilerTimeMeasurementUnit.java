package com.jetbrains.php.profiler.ui;

import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;

/**
 * The unit a profiler view shows times in; snapshots hold microseconds.
 */
public enum ProfilerTimeMeasurementUnit {
  SECOND("s"),
  MILLISECOND("ms"),
  /**
   * The micro sign followed by s, written as an escape.
   */
  MICROSECOND("\u00b5s");

  private final @NotNull @NlsSafe String mySymbol;

  ProfilerTimeMeasurementUnit(@NotNull String symbol) {
    mySymbol = symbol;
  }

  public @NotNull @NlsSafe String getSymbol() {
    return mySymbol;
  }
}
