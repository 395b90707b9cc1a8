// Stand-in for the platform's RecursionManager: makes recursion guards that keep one stack of keys per thread and name.
// A cut recursion (or a prohibition) keeps from caching only the results of the frames above the frame it went back
// to: a computation whose recursions all went back to frames inside it may cache its result, as on the platform.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public final class RecursionManager {
  /**
   * Per thread: the frames of all guards on the stack, the depth of the frame each cut since went back to, and the
   * prohibitions that went back to no frame (after one, no stamp made before it may cache).
   */
  private static final class Cuts {
    int depth;
    long dropped;
    final List<Integer> targets = new ArrayList<>();
    int prohibitions;
  }

  private static final ThreadLocal<Cuts> ourCuts = ThreadLocal.withInitial(Cuts::new);

  private RecursionManager() {
  }

  public static <Key> RecursionGuard<Key> createGuard(String id) {
    // The id is ignored and each guard keeps its own stacks, so guards made with one id miss each
    // other's recursions, which the platform detects.
    ThreadLocal<List<Key>> stack = ThreadLocal.withInitial(ArrayList::new);
    ThreadLocal<List<Integer>> depths = ThreadLocal.withInitial(ArrayList::new);
    return new RecursionGuard<>() {
      @Override
      public <T> T doPreventingRecursion(Key key, boolean memoize, Computable<T> computation) {
        List<Key> keys = stack.get();
        int index = keys.indexOf(key);
        Cuts cuts = ourCuts.get();
        if (index >= 0) {
          cuts.targets.add(depths.get().get(index));
          return null;
        }
        keys.add(key);
        depths.get().add(cuts.depth++);
        try {
          return computation.compute();
        }
        finally {
          keys.remove(keys.size() - 1);
          depths.get().remove(depths.get().size() - 1);
          // with no frame left no stamp can be made below a cut: the cuts are dropped
          if (--cuts.depth == 0) {
            cuts.dropped += cuts.targets.size();
            cuts.targets.clear();
          }
        }
      }

      @Override
      public List<Key> currentStack() {
        return new ArrayList<>(stack.get());
      }

      @Override
      public void prohibitResultCaching(Object since) {
        int index = stack.get().indexOf(since);
        if (index >= 0) ourCuts.get().targets.add(depths.get().get(index));
        else ourCuts.get().prohibitions++;
      }
    };
  }

  private static final RecursionGuard<Object> ourGuard = createGuard("RecursionManager.doPreventingRecursion");

  /** Runs the computation unless it runs already for the key on this thread; then null. */
  public static <T> T doPreventingRecursion(Object key, boolean memoize, Computable<T> computation) {
    return ourGuard.doPreventingRecursion(key, memoize, computation);
  }

  /**
   * A stamp that tells whether a computation started after it may cache its result: no recursion cut (or caching
   * prohibited) since went back to a frame below the stamp's depth.
   */
  public static RecursionGuard.StackStamp markStack() {
    Cuts cuts = ourCuts.get();
    int depth = cuts.depth;
    long since = cuts.dropped + cuts.targets.size();
    int prohibitions = cuts.prohibitions;
    return () -> {
      Cuts now = ourCuts.get();
      if (now.prohibitions != prohibitions) return false;
      for (int i = now.targets.size() - 1; i >= 0 && now.dropped + i >= since; i--) {
        if (now.targets.get(i) < depth) return false;
      }
      return true;
    };
  }
}
