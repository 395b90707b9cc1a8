package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.util.Collection;
import java.util.List;

/**
 * Interior call node whose times fit into an int; its children are a slice of the storage's shared call list.
 */
class XMiddleCall extends XCallImpl {
    private final int myCumulativeTime;
    private final int startChildren;
    private final int endChildren;

    XMiddleCall(XCallable function, Collection<XCall> children, int ownTime, int cumulativeTime, XModelStorage storage) {
        super(function, ownTime);
        // The start must be read before store appends the children, so that the children fill
        // [start, end) of the shared list.
        startChildren = storage.getStorageSize();
        endChildren = storage.store(children);
        myCumulativeTime = cumulativeTime;
    }

    @Override
    public long getCumulativeTime() {
        return myCumulativeTime;
    }

    @Override
    public List<XCall> getChildren(XModel model) {
        // Returns a view of the shared list, valid only against the model that owns this storage.
        return model.myXModelStorage.myCalls.subList(startChildren, endChildren);
    }
}
