package com.jetbrains.php.profiler.xdebug.model2;

import com.jetbrains.php.profiler.PhpSnapshotFormatException;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the events a profiler snapshot's parser reads, in the order of the file: the snapshots, and in each the calls
 * (a call starts with its own cost, its sub-calls' inclusive costs follow, then it finishes), and builds the model.
 */
public interface XModelBuilderInterface {
  void onSnapshotStarted() throws PhpSnapshotFormatException;

  void onSnapshotFinished() throws PhpSnapshotFormatException;

  /** All snapshots are read. */
  void onFinished();

  /**
   * The own time is in version-based units (see setVersionHigherThan3); it is not converted here.
   */
  void callStarted(@NotNull String fileName, @NotNull String functionName, int lineNumber, long xDebugVersionBasedOwnTimeUs)
    throws PhpSnapshotFormatException;

  void callStarted(@NotNull String fileName, @NotNull String functionName, int lineNumber, long xDebugVersionBasedOwnTimeUs,
                   long ownMemory) throws PhpSnapshotFormatException;

  void callFinished(boolean isWithMemory) throws PhpSnapshotFormatException;

  /**
   * The time is the sub-call's inclusive cost, and it belongs to the call last started and not yet
   * finished.
   */
  void processSubCall(long time) throws PhpSnapshotFormatException;

  void processSubCall(long time, long memory) throws PhpSnapshotFormatException;

  /** Xdebug 3 writes times in tens of nanoseconds; earlier versions in microseconds. */
  void setVersionHigherThan3(boolean b);

  boolean isVersionIsHigherThan3();

  XModel getModel();
}
