package com.jetbrains.php.profiler.xdebug.model2.statistics;

/**
 * Totals over all the calls of the parsed snapshots: how many calls, and their summed own time.
 */
public final class XSnapshotsSummaryStatistics {
  /**
   * Both totals start at zero and change only through the add methods.
   */
  private long myNumberOfCalls;
  private long mySummaryTime;

  public long getNumberOfCalls() {
    return myNumberOfCalls;
  }

  public void addToNumberOfCall(long number) {
    myNumberOfCalls += number;
  }

  public long getSummaryTime() {
    return mySummaryTime;
  }

  public void addToSummaryTime(long time) {
    mySummaryTime += time;
  }
}
