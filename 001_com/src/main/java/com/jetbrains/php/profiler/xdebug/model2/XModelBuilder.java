/*
 * Turns parser events for a profile snapshot into an `XModel`, building each call after its
 * children have finished. `callStarted` opens a call in one reused `XCall.Builder`. Each
 * `processSubCall` takes the most recently finished call off the pending deque and attaches it as
 * a child. `callFinished` builds the call, adds its values to per-callable and snapshot
 * statistics, and pushes it onto the deque. At snapshot end the calls still pending become tree
 * roots, and `onFinished` runs the recursion correction. Events out of order raise
 * `PhpSnapshotFormatException`.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.profiler.PhpSnapshotFormatException;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XCallableStatisticsData;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

public class XModelBuilder implements XModelBuilderInterface{

  /**
   * Finished calls not yet claimed by a parent; used as a stack, so the newest finished call is
   * the next child taken.
   */
  private final Deque<XCall> myPendingList = new ArrayDeque<>();
  public final XModel myModel = new XModel();

  private final XCall.Builder myCurrentCallBuilder = new XCall.Builder();
  /**
   * Only stored and returned; nothing in this class reads it for building.
   */
  private boolean myVersionIsHigherThan3;

  public XModelBuilder() {
    this(false);
  }

  public XModelBuilder(final boolean isWithMemoryData) {
  }

  @Override
  public void onFinished() {
    myModel.calculateStatistics();
  }

  @Override
  public void onSnapshotStarted() throws PhpSnapshotFormatException {
    // A new snapshot may only start once the previous one's pending calls were moved to roots.
    if (!myPendingList.isEmpty()) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
  }

  @Override
  public void onSnapshotFinished() throws PhpSnapshotFormatException {
    // Ending a snapshot with nothing pending is rejected; otherwise all unclaimed calls become
    // roots in deque order.
    if (myPendingList.isEmpty()) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    myModel.myXModelStorage.addTreeRoots(myPendingList);
    myPendingList.clear();
  }


  @Override
  public void callStarted(
    @NotNull String fileName, @NotNull String functionName, int lineNumber, long xDebugVersionBasedOwnTimeUs
  ) throws PhpSnapshotFormatException {
    // A new call may only start once the previous one has been finished and its builder cleared.
    if (!myCurrentCallBuilder.isClear()) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    // Functions from the internal pseudo-file have their line set to 0, so the line reported for
    // them does not enter their source position.
    if (fileName.startsWith(XModel.INTERNAL_FILE_NAME)) {
      lineNumber = 0;
    }
    final XCallable callable = XCallable.createCallable(myModel.myXModelStorage,
                                                        ProfilerSourcePositionData.createSourcePosition(fileName, lineNumber),
                                                        functionName);
    // Own and cumulative time start equal, and `processSubCall` adds each child's time to
    // cumulative only; for example, own 5 with sub-calls of 3 and 4 gives cumulative 12.
    myCurrentCallBuilder
      .setFunction(callable)
      .setOwnTime(xDebugVersionBasedOwnTimeUs)
      .setCumulativeTime(xDebugVersionBasedOwnTimeUs);
  }

  @Override
  public void callStarted(
    @NotNull String fileName,
    @NotNull String functionName,
    int lineNumber,
    long xDebugVersionBasedOwnTimeUs,
    long ownMemory
  ) throws PhpSnapshotFormatException {
    // Memory follows the same rule as time: cumulative starts at own memory and later grows by
    // each sub-call's memory.
    callStarted(fileName, functionName, lineNumber, xDebugVersionBasedOwnTimeUs);
    myCurrentCallBuilder
      .setOwnMemory(ownMemory)
      .setCumulativeMemory(ownMemory);
  }

  @Override
  public void callFinished(final boolean isWithMemory) throws PhpSnapshotFormatException {
    if (myCurrentCallBuilder.isClear()) {
      throw new PhpSnapshotFormatException("unbalanced call");
    }
    // The snapshot summary time adds only own time, so nested calls are not counted twice there.
    final XCall builtCall = myCurrentCallBuilder.build(myModel.myXModelStorage);
    myModel.myXModelStatistics.getSnapshotSummaryData().addToNumberOfCall(builtCall.getInvocationCount());
    myModel.myXModelStatistics.getSnapshotSummaryData().addToSummaryTime(builtCall.getOwnTime());
    final XCallable callable = builtCall.getCallable();
    final XCallableStatisticsData statistics = myModel.getStatistics(callable);
    statistics.addToNumberOfCall(builtCall.getInvocationCount());
    statistics.addToCumulativeTime(builtCall.getCumulativeTime());
    statistics.addToOwnTime(builtCall.getOwnTime());
    if (isWithMemory) {
      statistics.addToOwnMemory(builtCall.getOwnMemory());
      statistics.addToCumulativeMemory(builtCall.getCumulativeMemory());
    }
    // Callees are collected from the built call's direct children, so merged leaf callables appear
    // once.
    statistics.myCallees.addAll(ContainerUtil.map(builtCall.getChildren(myModel), call -> call.getCallable()));
    myPendingList.addLast(builtCall);
    // Clearing here is what lets the next `callStarted` pass its `isClear` check.
    myCurrentCallBuilder.clear();
  }

  // with memory data processing disabled
  @Override
  public void processSubCall(final long time) throws PhpSnapshotFormatException {
    processSubCall(false, time, 0);
  }

  @Override
  public void processSubCall(final long time, final long memory) throws PhpSnapshotFormatException {
    processSubCall(true, time, memory);
  }

  @Override
  public void setVersionHigherThan3(final boolean b) {
    myVersionIsHigherThan3 = b;
  }

  @Override
  public boolean isVersionIsHigherThan3() {
    return myVersionIsHigherThan3;
  }

  /**
   * Sub-call records are only valid while a call is open; without memory data, 0 is added to
   * cumulative memory.
   */
  private void processSubCall(final boolean withMemory, final long time, final long memory) throws PhpSnapshotFormatException {
    if (myCurrentCallBuilder.isClear()) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    myCurrentCallBuilder.myCumulativeTime += time;
    myCurrentCallBuilder.myCumulativeMemory += memory;

    // If no finished call is waiting, an UNKNOWN call with zero values is built as a leaf and
    // counted once in both the callable and the snapshot statistics, so the record still gets a
    // child.
    if (myPendingList.isEmpty()) { // fake UNKNOWN call
      final XCall.Builder builder = new XCall.Builder().setCumulativeTime(0).setOwnTime(0).setFunction(XCallable.UNKNOWN);
      if (withMemory) {
        builder.setCumulativeMemory(0).setOwnMemory(0);
      }
      myPendingList.addLast(builder.build(myModel.myXModelStorage));
      myModel.getStatistics(myModel.myXModelStorage.createOrGet(XCallable.UNKNOWN)).addToNumberOfCall(1);
      myModel.myXModelStatistics.getSnapshotSummaryData().addToNumberOfCall(1);
    }
    // `pollLast` takes the most recently finished call, matching the post-order in which children
    // are reported.
    myCurrentCallBuilder.addChild(myPendingList.pollLast());
  }

  @Override
  public XModel getModel() {
    return myModel;
  }

  public void addVirtualFile(final VirtualFile file) {
    myModel.addVirtualFile(file);
  }
}
