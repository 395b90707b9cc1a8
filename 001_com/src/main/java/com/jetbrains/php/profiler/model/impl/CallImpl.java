package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerModel;

/**
 * The calls from one caller to one callee, summed: their number and their time.
 */
public class CallImpl implements ProfilerModel.Call {
  /**
   * Both totals start at zero. The model sets them as calls are added, so the setters take sums,
   * not increments.
   */
  private long myTime;
  private long myInvocationCount;

  @Override
  public long getTime() {
    return myTime;
  }

  @Override
  public void setTime(long time) {
    myTime = time;
  }

  @Override
  public long getInvocationCount() {
    return myInvocationCount;
  }

  @Override
  public void setInvocationCount(long invocationCount) {
    myInvocationCount = invocationCount;
  }

  @Override
  public String toString() {
    return "CallImpl{time=" + myTime + ", invocationCount=" + myInvocationCount + '}';
  }
}
