/*
 * In-memory profiler model that aggregates caller-to-callee call edges. addCall finds or creates
 * the Call for a caller and callee pair, adds one invocation plus the given time, and records the
 * reverse edge so that getCallers can answer. getCallees and getCallers return empty collections
 * for unknown keys. callablesAreEqual compares by reference, while the maps use equals and
 * hashCode.
 */
package com.jetbrains.php.profiler.zend;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallImpl;
import com.jetbrains.php.profiler.model.impl.CallableImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendProfilerModel implements ProfilerModel {

  @NotNull
  private final Set<Callable> myCallables = new HashSet<>();
  @NotNull
  private final Map<Callable, Map<Callable, Call>> myCalls = new HashMap<>();
  @NotNull
  private final Map<Callable, Set<Callable>> myBackCalls = new HashMap<>();
  private final Set<VirtualFile> myVirtualFiles = new HashSet<>();

  @Override
  @NotNull
  public Set<Callable> getCallables() {
    return myCallables;
  }

  @Override
  @NotNull
  public Map<Callable, Call> getCallees(@Nullable Callable caller) {
    final Map<Callable, Call> result = myCalls.get(caller);
    // An unknown caller gets an immutable empty map, so the result must not be modified in that
    // case. A known caller gets the live internal map.
    return result != null ? result : Collections.emptyMap();
  }

  @NotNull
  @Override
  public Set<Callable> getCallers(@NotNull Callable callee) {
    final Set<Callable> result = myBackCalls.get(callee);
    return result != null ? result : Collections.emptySet();
  }

  private Set<Callable> getOrCreateBackCalls(@NotNull Callable callee) {
    return myBackCalls.computeIfAbsent(callee, __ -> new HashSet<>());
  }

  private Call getOrCreateCall(@Nullable Callable caller, @NotNull Callable callee) {
    final Map<Callable, Call> calls = myCalls.computeIfAbsent(caller, __ -> new HashMap<>());
    return calls.computeIfAbsent(callee, __ -> new CallImpl());
  }

  @Override
  public void addCall(@Nullable Callable caller, @NotNull Callable callee, long time) {
    final Call call = getOrCreateCall(caller, callee);
    // Example: a pair called twice, with times 10 and 15, ends with invocation count 2 and time
    // 25.
    call.setInvocationCount(call.getInvocationCount() + 1);
    call.setTime(call.getTime() + time);

    getOrCreateBackCalls(callee).add(caller);

  }

  @Override
  public void addCallee(@NotNull CallableImpl callee, long ownTime) {
    // Mutates the given callable directly rather than any map in this model. Each call adds
    // ownTime to its own time and adds one to its count.
    callee.myOwnTime += ownTime;
    ++callee.myInvocationCount;
  }

  @Override
  public void addVirtualFile(VirtualFile file) {
    myVirtualFiles.add(file);
  }

  @Override
  public Set<VirtualFile> getVirtualFiles() {
    return myVirtualFiles;
  }

  @Override
  public String toString() {
    return "ProfilerModelImpl{" +
           "\n, myCallables=" + myCallables +
           ",\n myCalls=" + myCalls +
           ",\n myBackCalls=" + myBackCalls +
           ",\n myVirtualFiles=" + myVirtualFiles +
           '}';
  }

  @Override
  public boolean callablesAreEqual(Callable call1, Callable call2) {
    // Identity comparison, so two distinct Callable objects with equal content count as different
    // here.
    return call1 == call2;
  }
}
