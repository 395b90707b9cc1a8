/*
 * Call node with children whose times are held as longs; XModelStorage picks it when either time
 * exceeds Integer.MAX_VALUE. The children are not held by the node itself. They sit in the shared
 * XModelStorage call list, and the node keeps only the start and end index of its slice.
 */
package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.util.Collection;
import java.util.List;

class XMiddleLongCall extends XCallLongImpl {

    public final long myCumulativeTime;
    /**
     * Half-open range [startChildren, endChildren) into the storage call list. For example, with
     * 10 calls already stored and 3 children, the range is [10, 13).
     */
    private final int startChildren;
    private final int endChildren;

    protected XMiddleLongCall(XCallable function, Collection<XCall> children, long ownTime, long cumulativeTime, XModelStorage storage) {
        super(function, ownTime);
        // children are appended to the shared storage; only their index range is kept
        startChildren = storage.getStorageSize();
        endChildren = storage.store(children);
        myCumulativeTime = cumulativeTime;
    }

    @Override
    public long getCumulativeTime() {
        return myCumulativeTime;
    }

    @Override
    public long getOwnMemory() {
        throw new UnsupportedOperationException("No memory data collected"+this.getClass());
    }

    @Override
    public long getCumulativeMemory() {
        throw new UnsupportedOperationException("No memory data collected"+this.getClass());
    }

    @Override
    public List<XCall> getChildren(XModel model) {
        // Needs the same storage that built this node, since the indexes mean nothing in any other
        // list. subList returns a live view of the shared list, not a copy.
        return model.myXModelStorage.myCalls.subList(startChildren, endChildren);
    }
}
