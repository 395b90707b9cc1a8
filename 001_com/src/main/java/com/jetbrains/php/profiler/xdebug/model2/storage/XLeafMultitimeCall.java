package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

/**
 * One leaf standing for several leaf calls of the same callable under one parent: their summed time and their number.
 */
class XLeafMultitimeCall extends XLeafCall {
    private final int myInvocationCount;

    /**
     * The time is the sum over the merged calls: three calls of 10 give 30, with an invocation
     * count of 3.
     */
    XLeafMultitimeCall(XCallable function, int cumulativeTime, int invocationCount) {
        super(function, cumulativeTime);
        myInvocationCount = invocationCount;
    }

    @Override
    public long getInvocationCount() {
        return myInvocationCount;
    }
}
