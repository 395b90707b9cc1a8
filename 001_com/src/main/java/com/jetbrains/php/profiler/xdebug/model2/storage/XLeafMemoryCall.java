package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

/**
 * A leaf call of a snapshot that records memory: its cumulative memory is its own memory.
 */
final class XLeafMemoryCall extends XLeafCall {
    private final int myOwnMemory;

    XLeafMemoryCall(XCallable function, int ownTime, int ownMemory) {
        super(function, ownTime);
        myOwnMemory = ownMemory;
    }

    @Override
    public long getOwnMemory() {
        return myOwnMemory;
    }

    @Override
    public long getCumulativeMemory() {
        // A leaf has no children, so its cumulative memory is its own.
        return myOwnMemory;
    }

    @Override
    public boolean equals(Object o) {
        // The cast holds because super.equals has already required the same class.
        return super.equals(o) && myOwnMemory == ((XLeafMemoryCall)o).myOwnMemory;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + myOwnMemory;
    }
}
