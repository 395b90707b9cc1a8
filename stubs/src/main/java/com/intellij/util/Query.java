// Stand-in for the platform's Query: the results of a search, handed to a processor or collected.
package com.intellij.util;

import java.util.Collection;

public interface Query<T> {
  /** Hands each result to the processor until it returns false; returns whether all were handed. */
  boolean forEach(Processor<? super T> consumer);

  Collection<T> findAll();

  default T findFirst() {
    Object[] first = new Object[1];
    forEach(t -> {
      first[0] = t;
      return false;
    });
    @SuppressWarnings("unchecked") T result = (T)first[0];
    return result;
  }

  default boolean anyMatch(java.util.function.Predicate<? super T> predicate) {
    return !forEach(t -> !predicate.test(t));
  }

  /** The same query, whose processor may be called from several threads (here the search runs on one). */
  default Query<T> allowParallelProcessing() {
    return this;
  }

  default Iterable<T> asIterable() {
    return findAll();
  }

  /** The results the predicate accepts (the query is run again each time the filtered one is). */
  default Query<T> filtering(java.util.function.Predicate<? super T> predicate) {
    Query<T> self = this;
    return new Query<T>() {
      @Override
      public boolean forEach(Processor<? super T> consumer) {
        return self.forEach(t -> !predicate.test(t) || consumer.process(t));
      }

      @Override
      public Collection<T> findAll() {
        java.util.List<T> result = new java.util.ArrayList<>();
        forEach(t -> {
          result.add(t);
          return true;
        });
        return result;
      }
    };
  }
}
