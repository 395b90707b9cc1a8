/*
 * Holds a parsed profile: the storage with call trees and callables, per-callable statistics, and
 * the virtual files the profile belongs to. A model is attached to a `VirtualFile` as user data,
 * through `store` and `find`. `XModelBuilder` first adds raw per-call sums into the statistics.
 * `calculateStatistics` then walks every tree to remove double-counted recursive cumulative
 * values. Query methods read the statistics map, and `XCallable.CALLABLE_ROOT` stands for the
 * whole snapshot, summed over the tree roots. `getCallers` fills a callable's caller set lazily
 * from other callables' callee sets.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XCallableStatisticsData;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XCallableStatisticsDataWithMemory;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XModelStatistics;
import com.jetbrains.php.profiler.xdebug.model2.storage.XLeafCall;
import com.jetbrains.php.profiler.xdebug.model2.storage.XModelStorage;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XModel {
  public static final String INTERNAL_FILE_NAME = "php:internal";
  public static final @NlsSafe String INTERNAL_FUNCTION_NAME_PREFIX = "php::";
  public static final String[] INCLUDE_PREFIXES = {"require_once::",
    "require::",
    "include_once::",
    "include::"
  };
  public final XModelStorage myXModelStorage;
  public final XModelStatistics myXModelStatistics = new XModelStatistics();
  /**
   * One key shared by `find`, `store` and `removeFrom`, so a file carries at most one model.
   */
  private static final Key<XModel> KEY = Key.create("profiler.xmodel.key");
  private final Set<VirtualFile> myVirtualFiles = new HashSet<>();

  public XModel() {
    myXModelStorage = new XModelStorage();
  }

  /**
   * Returns null when no model has been stored on the file or it was removed.
   */
  public static @Nullable XModel find(final VirtualFile file) {
    return file.getUserData(KEY);
  }

  public static void removeFrom(final VirtualFile file) {
    file.putUserData(KEY, null);
  }

  public static void store(final VirtualFile file, final XModel model) {
    file.putUserData(KEY, model);
  }

  /**
   * Each root gets a fresh depth map, so recursion depth never carries over between trees; the
   * walk subtracts from totals and so expects the raw sums already added by the builder.
   */
  public void calculateStatistics() {
    for (final XCall root : myXModelStorage.myTreeRoots) {
      calculateStatistics(root,  new Object2IntOpenHashMap<>());
    }
  }

  /**
   * `CALLABLE_ROOT` yields the callables of the tree roots, and null or a callable without
   * statistics yields an empty set; otherwise the statistics' own set is returned, so changes to
   * it change the model.
   */
  public Set<XCallable> getCallees(final XCallable callableToGet) {
    if (callableToGet == XCallable.CALLABLE_ROOT) {
      return myXModelStorage.myTreeRoots.stream().map(e -> e.getCallable()).collect(Collectors.toSet());
    }
    if (callableToGet == null) {
      return Collections.emptySet();
    }
    else {
      final XCallableStatisticsData data = myXModelStatistics.getStatisticsMap().get(callableToGet);
      if (data == null) {
        return Collections.emptySet();
      }
      //noinspection DataFlowIssue
      return data.myCallees;
    }
  }

  /**
   * If the stored caller set is empty, every statistics entry whose callees contain the callable
   * is added into that same set, so later calls reuse the result; a callable with no callers is
   * rescanned on each call.
   */
  public Set<XCallable> getCallers(final XCallable callable) {
    if (callable != null) {

      final XCallableStatisticsData callableStatisticsData = myXModelStatistics.getStatisticsMap().get(callable);
      if (callableStatisticsData == null) return Collections.emptySet();

      Set<XCallable> callers = callableStatisticsData.myCallers;

      if (callers.isEmpty()) {
        for (Map.Entry<XCallable, XCallableStatisticsData> it : myXModelStatistics.getStatisticsMap().entrySet()) {
          if (it.getValue().myCallees.contains(callable)) {
            callers.add(it.getKey());
          }
        }
      }
      return callers;
    }
    return Collections.emptySet();
  }

  /**
   * The map counts how many times each callable is on the current path. A subtree whose callable
   * is already an ancestor was counted inside that ancestor's cumulative value too, so it is
   * subtracted once. For example, f (cumulative 10) calling f (cumulative 6) first sums to 16, and
   * the inner visit subtracts 6, giving 10. Leaf calls have no children, so they are never pushed.
   */
  private void calculateStatistics(@NotNull final XCall subtreeRoot, final Object2IntMap<XCallable> callStack) {
    final XCallable callable = subtreeRoot.getCallable();
    if (callStack.containsKey(callable) && callStack.getInt(callable) > 0) {
      final XCallableStatisticsData statistics = getStatistics(callable);
      statistics.subtractFromCumulativeTime(subtreeRoot.getCumulativeTime());
      if (statistics instanceof XCallableStatisticsDataWithMemory) {
        statistics.subtractFromCumulativeMemory(subtreeRoot.getCumulativeMemory());
      }
    }
    if (!(subtreeRoot instanceof XLeafCall)) {
      callStack.put(callable, callStack.getInt(callable) + 1);
      for (final XCall xCall : subtreeRoot.getChildren(this)) {
        calculateStatistics(xCall, callStack);
      }
      callStack.put(callable, callStack.getInt(callable) - 1);
    }
  }

  /**
   * Gets or creates the entry, choosing the memory-aware statistics type from the storage flag, so
   * callers can add to it without a null check.
   */
  public XCallableStatisticsData getStatistics(final XCallable callable) {
    final XCallableStatisticsData statistics;
    if (myXModelStatistics.getStatisticsMap().containsKey(callable)) {
      statistics = myXModelStatistics.getStatisticsMap().get(callable);
    }
    else {
      statistics = myXModelStorage.isWithMemory() ? new XCallableStatisticsDataWithMemory() : new XCallableStatisticsData();
      myXModelStatistics.getStatisticsMap().put(callable, statistics);
    }
    return statistics;
  }

  public void addVirtualFile(final VirtualFile file) {
    myVirtualFiles.add(file);
  }

  public Set<VirtualFile> getVirtualFiles() {
    return myVirtualFiles;
  }

  /**
   * Whole-snapshot totals are sums over the tree roots, not over per-callable statistics.
   */
  public long getCumulativeTime() {
    return myXModelStorage.myTreeRoots.stream().mapToLong(e -> e.getCumulativeTime()).sum();
  }

  public long getCumulativeMemory() {
    return myXModelStorage.myTreeRoots.stream().mapToLong(e -> e.getCumulativeMemory()).sum();
  }

  /**
   * Reads the snapshot-wide call counter that the builder increments per finished call and per
   * placeholder call.
   */
  public long getInvocationCount() {
    return myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls();
  }

  /**
   * Starting at -1 lets a callable with zero cumulative time still win; ties keep the first
   * callable seen, and an empty callable set trips the assertion.
   */
  public XCallable getMaxSummaryCumulativeTime() {
    XCallable max = null;
    long maxValue = -1;
    for (final XCallable next : myXModelStorage.myCallables.getValues()) {
      final long curValue = getCumulativeTime(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  public XCallable getMaxSummaryCumulativeMemory() {
    XCallable max = null;
    long maxValue = -1;
    for (final XCallable next : myXModelStorage.myCallables.getValues()) {
      final long curValue = getCumulativeMemory(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  /**
   * Starting at 0 means a callable is chosen only if some count is positive; otherwise `max` stays
   * null and reaches the assertion.
   */
  public XCallable getMaxSummaryInvocationCount() {
    XCallable max = null;
    long maxValue = 0;
    for (final XCallable next : myXModelStorage.myCallables.getValues()) {
      final long curValue = getInvocationCount(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  public XCallable getMaxOwnTime() {
    XCallable max = null;
    long maxValue = 0;
    for (final XCallable next : myXModelStorage.myCallables.getValues()) {
      final long curValue = getOwnTime(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  /**
   * Callables other than `CALLABLE_ROOT` must have a statistics entry, since the map lookup result
   * is used directly.
   */
  public long getInvocationCount(final XCallable callable) {
    if (callable == XCallable.CALLABLE_ROOT) {
      return getInvocationCount();
    }
    else {
      return myXModelStatistics.getStatisticsMap().get(callable).getNumberOfCalls();
    }
  }

  public long getCumulativeMemory(final XCallable callable) {
    if (callable == XCallable.CALLABLE_ROOT) {
      return getCumulativeMemory();
    }
    else {
      return myXModelStatistics.getStatisticsMap().get(callable).getCumulativeMemory();
    }
  }

  /**
   * Unlike the cumulative getters, there is no `CALLABLE_ROOT` case here; the lookup goes straight
   * to the map.
   */
  public long getOwnMemory(final XCallable callable) {
    return myXModelStatistics.getStatisticsMap().get(callable).getOwnMemory();
  }

  public long getCumulativeTime(final XCallable callable) {
    if (callable == XCallable.CALLABLE_ROOT) {
      return getCumulativeTime();
    }
    else {
      return myXModelStatistics.getStatisticsMap().get(callable).getCumulativeTime();
    }
  }

  public long getOwnTime(final XCallable callable) {
    return myXModelStatistics.getStatisticsMap().get(callable).getOwnTime();
  }
}
