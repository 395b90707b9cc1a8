/*
 * Holds one per-callable statistics map and one snapshot summary object. Both are created once and
 * returned by reference, so callers fill and read them directly.
 */
package com.jetbrains.php.profiler.xdebug.model2.statistics;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.HashMap;
import java.util.Map;

public final class XModelStatistics {
    /**
     * Keyed by XCallable equality; nothing is added to it within this class.
     */
    private final Map<XCallable, XCallableStatisticsData> myStatisticsMap = new HashMap<>();
    private final XSnapshotsSummaryStatistics mySnapshotSummaryData = new XSnapshotsSummaryStatistics();

    public Map<XCallable, XCallableStatisticsData> getStatisticsMap() {
        return myStatisticsMap;
    }
    public XSnapshotsSummaryStatistics getSnapshotSummaryData() {
        return mySnapshotSummaryData;
    }
}
