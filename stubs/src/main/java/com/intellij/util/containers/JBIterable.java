// Stand-in for the platform's JBIterable: an iterable that can be filtered and mapped lazily.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class JBIterable<E> implements Iterable<E> {
  private final Supplier<Iterator<E>> myIterators;

  protected JBIterable(Supplier<Iterator<E>> iterators) {
    myIterators = iterators;
  }

  @Override
  public Iterator<E> iterator() {
    return myIterators.get();
  }

  public JBIterable<E> filter(Condition<? super E> condition) {
    return new JBIterable<>(() -> {
      List<E> result = new ArrayList<>();
      for (E e : this) if (condition.value(e)) result.add(e);
      return result.iterator();
    });
  }

  public <T> JBIterable<T> map(Function<? super E, ? extends T> function) {
    return new JBIterable<>(() -> {
      List<T> result = new ArrayList<>();
      for (E e : this) result.add(function.apply(e));
      return result.iterator();
    });
  }

  /** The elements after the first {@code count}. */
  public JBIterable<E> skip(int count) {
    return new JBIterable<>(() -> {
      List<E> result = toList();
      return result.subList(Math.min(count, result.size()), result.size()).iterator();
    });
  }

  public List<E> toList() {
    List<E> result = new ArrayList<>();
    for (E e : this) result.add(e);
    return result;
  }
}
