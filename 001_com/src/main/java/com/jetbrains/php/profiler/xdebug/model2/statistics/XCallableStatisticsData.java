/*
 * Mutable per-callable accumulator of call count, cumulative time and own time, together with sets
 * of callees and callers. The no-arg constructor starts every counter at zero, and the add and
 * subtract methods then grow or shrink the counters in place. Memory is not tracked here: each
 * memory method throws UnsupportedOperationException.
 */
package com.jetbrains.php.profiler.xdebug.model2.statistics;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.HashSet;
import java.util.Set;

public class XCallableStatisticsData {
    private long myNumberOfCalls;
    private long myCumulativeTime;
    private long myOwnTime;
    /**
     * Public mutable HashSets, so adding the same XCallable twice keeps one entry, as judged by
     * XCallable's equals and hashCode.
     */
    public final Set<XCallable> myCallees = new HashSet<>();
    public final Set<XCallable> myCallers = new HashSet<>();

    public XCallableStatisticsData() {
    }

    public XCallableStatisticsData(long numberOfCalls, long cumulativeTime, long ownTime) {
        myNumberOfCalls = numberOfCalls;
        myCumulativeTime = cumulativeTime;
        myOwnTime = ownTime;
    }

    public long getNumberOfCalls() {
        return myNumberOfCalls;
    }

    public void setNumberOfCalls(long numberOfCalls) {
        myNumberOfCalls = numberOfCalls;
    }

    public long getCumulativeTime() {
        return myCumulativeTime;
    }

    public void setCumulativeTime(long cumulativeTime) {
        myCumulativeTime = cumulativeTime;
    }

    public long getOwnTime() {
        return myOwnTime;
    }

    public void setOwnTime(long ownTime) {
        myOwnTime = ownTime;
    }

    public void addToNumberOfCall(long number){
        myNumberOfCalls += number;
    }

    public void addToCumulativeTime(long time){
        myCumulativeTime += time;
    }

    /**
     * Takes back time already added. For example, a cumulative total of 50 minus a nested 20
     * leaves 30. The result is not clamped and can go below zero.
     */
    public void subtractFromCumulativeTime(long time){
        myCumulativeTime -= time;
    }

    public void addToOwnTime(long time){
        myOwnTime += time;
    }

    /**
     * None of the memory methods keep state; each throws UnsupportedOperationException whatever
     * its argument.
     */
    public void subtractFromCumulativeMemory(long memory){
        throw new UnsupportedOperationException();
    }

    public void addToOwnMemory(long memory){
        throw new UnsupportedOperationException();
    }

    public void addToCumulativeMemory(long memory){
        throw new UnsupportedOperationException();
    }

    public long getCumulativeMemory(){
        throw new UnsupportedOperationException();
    }

    public long getOwnMemory(){
        throw new UnsupportedOperationException();
    }
}
