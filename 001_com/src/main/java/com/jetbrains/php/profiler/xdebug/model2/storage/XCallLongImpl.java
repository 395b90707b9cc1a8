package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

/**
 * Base of the stored call nodes whose times do not fit into an int.
 */
abstract class XCallLongImpl extends XCallImpl {
    /**
     * The own time is a long here, whereas XLeafCall and XMiddleCall take an int.
     */
    protected XCallLongImpl(XCallable function, long ownTime) {
        super(function, ownTime);
    }
}
