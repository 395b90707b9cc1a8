/*
 * Models one node of a profiled call tree: its own and cumulative time and memory, its callable
 * and its children. `Builder` collects one call's values and children, then `build` asks
 * `XModelStorage` to create the concrete call. It makes a leaf call when there are no children and
 * a middle call otherwise, and picks the memory or non-memory variant from
 * `storage.isWithMemory()`. Leaf children with the same callable are merged into one aggregate
 * entry. At build time, aggregates seen more than once become multitime leaf calls. The same
 * builder is reused through `clear` and `isClear`.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.profiler.xdebug.model2.storage.XLeafCall;
import com.jetbrains.php.profiler.xdebug.model2.storage.XModelStorage;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface XCall {
  long getOwnTime();

  long getCumulativeTime();

  long getOwnMemory();

  long getCumulativeMemory();

  List<XCall> getChildren(XModel model);

  XCallable getCallable();

  /**
   * A plain call node counts as one invocation; implementations that stand for several merged
   * invocations can report more.
   */
  default long getInvocationCount() {
    return 1;
  }

  class Builder {
    private static final Logger LOG = Logger.getInstance(Builder.class);

    XCallable myFunction;
    final Collection<XCall> myChildren = new ArrayList<>();
    /**
     * Running totals for leaf children of one callable under this builder; the count starts at 1
     * because an entry is created only on the first occurrence.
     */
    private static final class LeafCallData{
      int myInvocationCount = 1;
      int myCumulativeTime;
      int myCumulativeMemory;

      LeafCallData(final int cumulativeTime, final int cumulativeMemory) {
        myCumulativeTime = cumulativeTime;
        myCumulativeMemory = cumulativeMemory;
      }
    }
    /**
     * Hashing and equality use only `getCallable()`, so distinct leaf call objects for the same
     * callable share one entry, and the first object seen stays the key; for example, leaf calls
     * to f with times 5, 7 and 2 give one entry with count 3 and time 14.
     */
    final Map<XLeafCall, LeafCallData> myLeafChildren = new Object2ObjectOpenCustomHashMap<>(new Hash.Strategy<XLeafCall>() {
      @Override
      public int hashCode(final XLeafCall object) {
        return object == null ? 0 : object.getCallable().hashCode();
      }

      @Override
      public boolean equals(final XLeafCall o1, final XLeafCall o2) {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null) return false;
        return o1.getCallable().equals(o2.getCallable());
      }
    });
    long myOwnTime;
    long myCumulativeTime;
    long myOwnMemory;
    long myCumulativeMemory;

    public Builder setOwnTime(long ownTime) {
      myOwnTime = ownTime;
      return this;
    }

    public Builder setFunction(final XCallable function) {
      myFunction = function;
      return this;
    }

    public Builder setCumulativeTime(final long cumulativeTime) {
      myCumulativeTime = cumulativeTime;
      return this;
    }

    public Builder setOwnMemory(final long ownMemory) {
      myOwnMemory = ownMemory;
      return this;
    }

    public Builder setCumulativeMemory(final long cumulativeMemory) {
      myCumulativeMemory = cumulativeMemory;
      return this;
    }

    /**
     * Leaf calls are routed into the merge map, while every other call is appended to `myChildren`
     * in arrival order.
     */
    public Builder addChild(final XCall call) {
      if (call instanceof XLeafCall) {
        final LeafCallData callData = myLeafChildren.get(call);
        if (callData == null) {
          // The first occurrence is seeded from its own time and memory, which for a leaf equal its
          // cumulative values; later ones add cumulative time and memory.
          myLeafChildren.put((XLeafCall)call, new LeafCallData((int)call.getOwnTime(), (int)call.getOwnMemory()));
        }
        else {
          callData.myInvocationCount++;
          callData.myCumulativeTime += call.getCumulativeTime();
          callData.myCumulativeMemory += call.getCumulativeMemory();
        }
      }
      else {
        myChildren.add(call);
      }
      return this;
    }

    public Builder addChildren(final Collection<XCall> calls) {
      for (final XCall it : calls) {
        addChild(it);
      }
      return this;
    }

    /**
     * Called after each `build` so the next call can start from an empty builder.
     */
    public void clear() {
      myCumulativeTime = 0;
      myOwnTime = 0;
      myFunction = null;
      myChildren.clear();
      myLeafChildren.clear();
    }

    /**
     * `XModelBuilder` uses this to decide whether a call is currently open; a call with function,
     * zero times and no children still counts as open because the function is set.
     */
    public boolean isClear() {
      return myOwnTime == 0 && myCumulativeTime == 0 && myFunction == null && myChildren.isEmpty() && myLeafChildren.isEmpty();
    }

    /**
     * With no children of either kind, the call becomes a leaf whose time and memory are narrowed
     * to int; otherwise the leaf aggregates are first moved into `myChildren` and a middle call
     * keeps full long values.
     */
    public XCall build(final XModelStorage storage) {
      final XCall call;
      if (myChildren.isEmpty() && myLeafChildren.isEmpty()) {
        // Values above `Integer.MAX_VALUE` are only logged; the cast below still narrows them.
        if (myOwnTime > Integer.MAX_VALUE) {
          LOG.warn("Leaf call time overflow: " + myOwnTime);
        }
        if (myOwnMemory > Integer.MAX_VALUE) {
          LOG.warn("Leaf call time overflow: " + myOwnMemory);
        }
        if (storage.isWithMemory()) {
          call = storage.createLeafCall(myFunction, (int)myOwnTime, (int)myOwnMemory);
        }
        else {
          call = storage.createLeafCall(myFunction, (int)myOwnTime);
        }
      } else {
        shrinkLeafsAndAddToChildren(storage);
        if (storage.isWithMemory()) {
          call = storage.createMiddleMemoryCall(myFunction, myChildren, myOwnTime, myCumulativeTime, myOwnMemory, myCumulativeMemory);
        }
        else {
          call = storage.createMiddleCall(myFunction, myChildren, myOwnTime, myCumulativeTime);
        }
      }

      return call;
    }

    /**
     * An entry seen once adds its original leaf object unchanged, while a repeated one becomes a
     * single multitime call carrying the summed values and the count; merged leaves end up after
     * all non-leaf children.
     */
    private void shrinkLeafsAndAddToChildren(final XModelStorage storage) {
      for (final Map.Entry<XLeafCall, LeafCallData> it : myLeafChildren.entrySet()) {
        final int invocationCount = it.getValue().myInvocationCount;
        if (invocationCount > 1) {
          final XCall call;
          if(storage.isWithMemory()) {
            call = storage.createLeafMultitimeCall(it.getKey().getCallable(), it.getValue().myCumulativeTime, it.getValue().myCumulativeMemory, invocationCount);
          }
          else {
            call = storage.createLeafMultitimeCall(it.getKey().getCallable(), it.getValue().myCumulativeTime, invocationCount);
          }
          myChildren.add(call);
        }
        else {
          myChildren.add(it.getKey());
        }
      }
    }
  }
}
