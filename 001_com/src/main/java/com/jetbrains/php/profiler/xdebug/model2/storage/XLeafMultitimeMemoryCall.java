/*
 * Adds memory to the merged leaf. Both memory getters return the one summed figure, since a leaf
 * has no children to tell own memory from cumulative. Equality and hashing extend the leaf's, so
 * leaves that differ only in memory stay apart when interned.
 */
package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

/**
 * A merged leaf of a snapshot that records memory: the summed memory of the calls it stands for.
 */
final class XLeafMultitimeMemoryCall extends XLeafMultitimeCall {
    private final int myCumulativeMemory;

    XLeafMultitimeMemoryCall(XCallable function, int cumulativeTime, int cumulativeMemory, int invocationCount) {
        super(function, cumulativeTime, invocationCount);
        myCumulativeMemory = cumulativeMemory;
    }

    @Override
    public long getOwnMemory() {
        return myCumulativeMemory;
    }

    @Override
    public long getCumulativeMemory() {
        return myCumulativeMemory;
    }

    @Override
    public boolean equals(Object o) {
        // The cast holds because the leaf's equals is true only for an object of the same class,
        // and && skips the cast otherwise.
        return super.equals(o) && myCumulativeMemory == ((XLeafMultitimeMemoryCall)o).myCumulativeMemory;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + myCumulativeMemory;
    }
}
