/*
 * Long-time call node with children that also keeps own and cumulative memory. It overrides the
 * parent's throwing memory getters, so memory reads on this type succeed.
 */
package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.Collection;

final class XMiddleLongMemoryCall extends XMiddleLongCall {
    /**
     * Memory values are kept as given, as longs. This holds in this long-time variant and in the
     * int-time one alike.
     */
    private final long myOwnMemory;
    private final long myCumulativeMemory;

    XMiddleLongMemoryCall(XCallable function, Collection<XCall> children, long ownTime, long cumulativeTime,
                          long ownMemory, long cumulativeMemory, XModelStorage storage) {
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
