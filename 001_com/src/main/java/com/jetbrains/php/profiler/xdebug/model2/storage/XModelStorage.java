/*
 * Central store for a profiler call tree: it interns callables and leaf calls, keeps the root
 * calls, and holds one flat list to which every middle call's children are appended. A middle call
 * records the index range its children take at construction time. For that reason the children
 * must be fully built before their parent is created, and this class only ever appends to the
 * list. The factory methods choose int-based or long-based node types from the time values.
 */
package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.intellij.util.containers.Interner;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class XModelStorage {
    public final Collection<XCall> myTreeRoots = new ArrayList<>();
    /**
     * Flat child list shared by all middle calls. Inserting or removing elements would shift the
     * index ranges those calls hold.
     */
    public final List<XCall> myCalls = new ArrayList<>();
    /**
     * Interners hand back the first equal instance already seen, so equal callables, or equal leaf
     * calls, share one object.
     */
    public final Interner<XCallable> myCallables = Interner.createInterner();
    public final Interner<XCall> myLeafCallsInterner = Interner.createInterner();
    /**
     * Only stored here; the factories below never read it, so callers choose the memory or plain
     * variants themselves.
     */
    private boolean myIsWithMemory;

    public void setWithMemory(boolean isWithMemory) {
        this.myIsWithMemory = isWithMemory;
    }

    public boolean isWithMemory() {
        return myIsWithMemory;
    }

    public XCallable createOrGet(XCallable callable) {
        return myCallables.intern(callable);
    }

    /**
     * Returns the size after appending, which is the exclusive end index of the block just added.
     * An empty collection returns the current size, which gives an empty range.
     */
    public int store(Collection<XCall> calls) {
        myCalls.addAll(calls);
        return myCalls.size();
    }

    public int getStorageSize() {
        return myCalls.size();
    }

    public void addTreeRoots(Collection<XCall> treeRoots) {
        myTreeRoots.addAll(treeRoots);
    }

    public Collection<XCall> getTreeRoots() {
        return myTreeRoots;
    }

    /**
     * Example: own 5 and cumulative 3,000,000,000 exceed Integer.MAX_VALUE (2,147,483,647), so an
     * XMiddleLongCall is made. With cumulative 1000, both values fit and an XMiddleCall is used
     * instead. Negative values also pass the check.
     */
    public XCall createMiddleCall(XCallable callable, Collection<XCall> children, long myOwnTime, long myCumulativeTime) {
        // use the compact int-based call when the times fit into an int
        if (myCumulativeTime <= Integer.MAX_VALUE && myOwnTime <= Integer.MAX_VALUE) {
            return new XMiddleCall(callable, children, (int) myOwnTime, (int) myCumulativeTime, this);
        } else {
            return new XMiddleLongCall(callable, children, myOwnTime, myCumulativeTime, this);
        }
    }

    /**
     * Uses the same threshold as createMiddleCall; the memory values pass through as longs in both
     * branches.
     */
    public XCall createMiddleMemoryCall(XCallable callable, Collection<XCall> children, long myOwnTime, long myCumulativeTime, long myOwnMemory, long myCumulativeMemory) {
        if (myCumulativeTime <= Integer.MAX_VALUE && myOwnTime <= Integer.MAX_VALUE) {
            return new XMiddleMemoryCall(callable, children, (int) myOwnTime, (int) myCumulativeTime, myOwnMemory, myCumulativeMemory,this);
        } else {
            return new XMiddleLongMemoryCall(callable, children, myOwnTime, myCumulativeTime, myOwnMemory, myCumulativeMemory, this);
        }
    }

    /**
     * Leaf calls are interned, so a new leaf equal to an earlier one, as judged by equals, returns
     * the earlier shared instance.
     */
    public XCall createLeafCall(XCallable function, int ownTime) {
        return myLeafCallsInterner.intern(new XLeafCall(function, ownTime));
    }

    public XCall createLeafCall(XCallable function, int ownTime, int ownMemory) {
        return myLeafCallsInterner.intern(new XLeafMemoryCall(function, ownTime, ownMemory));
    }

    /**
     * Takes a cumulative time and an invocation count, so one leaf stands for several calls. It is
     * interned like the single-call leaves.
     */
    public XCall createLeafMultitimeCall(XCallable callable, int myCumulativeTime, int invocationCount) {
        return myLeafCallsInterner.intern(new XLeafMultitimeCall(callable, myCumulativeTime, invocationCount));
    }

    public XCall createLeafMultitimeCall(XCallable callable, int myCumulativeTime, int myCumulativeMemory, int invocationCount) {
        return myLeafCallsInterner.intern(new XLeafMultitimeMemoryCall(callable, myCumulativeTime, myCumulativeMemory, invocationCount));

    }
}
