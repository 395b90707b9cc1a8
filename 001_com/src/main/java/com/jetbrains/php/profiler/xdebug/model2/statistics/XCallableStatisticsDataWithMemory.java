package com.jetbrains.php.profiler.xdebug.model2.statistics;

/**
 * Per-callable totals of a snapshot that records memory too: the cumulative and own memory beside the times.
 */
public class XCallableStatisticsDataWithMemory extends XCallableStatisticsData {
  private long myCumulativeMemory;
  private long myOwnMemory;

  @Override
  public void subtractFromCumulativeMemory(long memory) {
    // Cumulative memory can be taken back as well as added, so it is a running balance. Own memory
    // is only added to.
    myCumulativeMemory -= memory;
  }

  @Override
  public void addToOwnMemory(long memory) {
    myOwnMemory += memory;
  }

  @Override
  public void addToCumulativeMemory(long memory) {
    myCumulativeMemory += memory;
  }

  @Override
  public long getCumulativeMemory() {
    return myCumulativeMemory;
  }

  @Override
  public long getOwnMemory() {
    return myOwnMemory;
  }
}
