package com.jetbrains.php.profiler.model.impl;

import com.intellij.util.containers.Interner;
import com.jetbrains.php.profiler.model.ProfilerModel;

import org.jetbrains.annotations.Nullable;

/**
 * A profiled callable with its own time and invocation count, summed by the model as calls are added.
 */
public abstract class CallableImpl implements ProfilerModel.SourceCallable {
  /** Shares the many equal names and paths of a snapshot. */
  public static final Interner<String> INTERNER = Interner.createStringInterner();

  /**
   * Null when the snapshot records no position; a subclass then finds its code by name.
   */
  private final @Nullable ProfilerSourcePositionData mySourcePosition;
  /**
   * These are public and written by the model as calls are added; both start at zero.
   */
  public long myOwnTime;
  public long myInvocationCount;

  protected CallableImpl(@Nullable ProfilerSourcePositionData sourcePosition) {
    mySourcePosition = sourcePosition;
  }

  @Override
  public @Nullable ProfilerSourcePositionData getSourcePosition() {
    return mySourcePosition;
  }

  @Override
  public long getSummaryOwnTime() {
    return myOwnTime;
  }

  @Override
  public long getSummaryInvocationCount() {
    return myInvocationCount;
  }
}
