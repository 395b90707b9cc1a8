package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.util.Collections;
import java.util.List;

/**
 * A call that made no calls itself: its cumulative time is its own time. Leaves are interned by the storage, so equal
 * leaves (same kind, callable and figures) are one object.
 */
public class XLeafCall extends XCallImpl {
    XLeafCall(XCallable function, int ownTime) {
        super(function, ownTime);
    }

    @Override
    public long getCumulativeTime() {
        return myOwnTime;
    }

    @Override
    public List<XCall> getChildren(XModel model) {
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final XLeafCall other = (XLeafCall)o;
        // getClass and the invocation count keep a merged leaf, or a leaf with memory, from ever
        // equalling a plain single leaf of the same time.
        return myOwnTime == other.myOwnTime && getInvocationCount() == other.getInvocationCount()
               && myCallable.equals(other.myCallable);
    }

    @Override
    public int hashCode() {
        // The invocation count is left out of the hash; equal leaves still hash equal.
        return 31 * myCallable.hashCode() + Long.hashCode(myOwnTime);
    }
}
