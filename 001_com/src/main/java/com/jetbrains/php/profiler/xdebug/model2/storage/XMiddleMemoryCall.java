/*
 * Int-time call node with children that adds own and cumulative memory as longs. It extends
 * XMiddleCall, and XModelStorage picks it when both times fit in an int.
 */
package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.Collection;

final class XMiddleMemoryCall extends XMiddleCall {
    private final long myOwnMemory;
    private final long myCumulativeMemory;

    /**
     * The times arrive already narrowed to int. XModelStorage.createMiddleMemoryCall checks that
     * each is at most Integer.MAX_VALUE before casting.
     */
    XMiddleMemoryCall(XCallable function,
                      Collection<XCall> children, int ownTime, int cumulativeTime,
                      long ownMemory, long cumulativeMemory,
                      XModelStorage storage) {
        super(function, children, ownTime, cumulativeTime, storage);
        myOwnMemory = ownMemory;
        myCumulativeMemory = cumulativeMemory;
    }

    @Override
    public long getOwnMemory() {
        return myOwnMemory;
    }

    @Override
    public long getCumulativeMemory() {
        return myCumulativeMemory;
    }
}
