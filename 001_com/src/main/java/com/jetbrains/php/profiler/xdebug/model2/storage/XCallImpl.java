/*
 * Abstract base for stored calls that keeps the callable and its own time. Its memory getters
 * throw UnsupportedOperationException, so subclasses that carry memory data must override them.
 */
package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;

abstract class XCallImpl implements XCall {

    protected final long myOwnTime;
    protected final XCallable myCallable;

    @Override
    public XCallable getCallable() {
        return myCallable;
    }

    @Override
    public long getOwnTime() {
        return myOwnTime;
    }

    @Override
    public long getOwnMemory() {
        // The message appends the runtime class, which shows which concrete call type was asked
        // for memory.
        throw new UnsupportedOperationException("No memory data collected"+this.getClass());
    }

    @Override
    public long getCumulativeMemory() {
        throw new UnsupportedOperationException("No memory data collected"+this.getClass());
    }

    protected XCallImpl(XCallable function, long ownTime) {
        myCallable = function;
        myOwnTime = ownTime;
    }
}
