// Stand-in for the platform's CommonProcessors: processors that collect what they are handed or find one item.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public final class CommonProcessors {
  private CommonProcessors() {
  }

  public static class CollectProcessor<T> implements Processor<T> {
    private final Collection<T> myCollection;

    public CollectProcessor() {
      this(new ArrayList<>());
    }

    public CollectProcessor(Collection<T> collection) {
      myCollection = collection;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) myCollection.add(t);
      return true;
    }

    protected boolean accept(T t) {
      return true;
    }

    public Collection<T> getResults() {
      return myCollection;
    }
  }

  public static class CollectUniquesProcessor<T> extends CollectProcessor<T> {
    public CollectUniquesProcessor() {
      super(new LinkedHashSet<>());
    }
  }

  /** Stops at the first item it accepts. */
  public abstract static class FindProcessor<T> implements Processor<T> {
    /**
     * This stub keeps only whether an item was accepted, while the platform's FindProcessor keeps
     * the accepted item for getFoundValue, and its isFound is false when that item was null.
     */
    private boolean myFound;

    protected abstract boolean accept(T t);

    @Override
    public boolean process(T t) {
      if (!accept(t)) return true;
      myFound = true;
      return false;
    }

    public boolean isFound() {
      return myFound;
    }
  }

  public static class FindFirstProcessor<T> extends FindProcessor<T> {
    @Override
    protected boolean accept(T t) {
      return true;
    }
  }
}
