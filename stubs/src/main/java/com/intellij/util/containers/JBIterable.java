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

  public static <E> JBIterable<E> empty() {
    return new JBIterable<>(java.util.Collections::emptyIterator);
  }

  public static <E> JBIterable<E> from(Iterable<? extends E> iterable) {
    // Each iteration copies the whole source first, so even first() walks every element. The
    // platform's JBIterable is lazy.
    return new JBIterable<>(() -> {
      List<E> result = new ArrayList<>();
      if (iterable != null) for (E e : iterable) result.add(e);
      return result.iterator();
    });
  }

  @SafeVarargs
  public static <E> JBIterable<E> of(E... elements) {
    return from(elements == null ? List.of() : java.util.Arrays.asList(elements));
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

  /** The elements that are of the class, as that class. */
  public <T> JBIterable<T> filter(Class<T> type) {
    return filter((Condition<? super E>)type::isInstance).map(type::cast);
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

  /** Each element's iterable, one after the other. */
  public <T> JBIterable<T> flatMap(Function<? super E, ? extends Iterable<? extends T>> function) {
    return new JBIterable<>(() -> {
      List<T> result = new ArrayList<>();
      for (E e : this) for (T t : function.apply(e)) result.add(t);
      return result.iterator();
    });
  }

  /** The first element, null when there is none. */
  /** Gives each element to the processor until it answers false; true when every element was processed. */
  public boolean processEach(com.intellij.util.Processor<? super E> processor) {
    for (E element : this) {
      if (!processor.process(element)) return false;
    }
    return true;
  }

  public E first() {
    Iterator<E> iterator = iterator();
    return iterator.hasNext() ? iterator.next() : null;
  }

  /** The only element, or null when there are none or several. */
  public E single() {
    Iterator<E> iterator = iterator();
    if (!iterator.hasNext()) return null;
    E first = iterator.next();
    return iterator.hasNext() ? null : first;
  }

  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  public boolean isNotEmpty() {
    return iterator().hasNext();
  }

  public java.util.stream.Stream<E> toStream() {
    return toList().stream();
  }

  public List<E> toList() {
    List<E> result = new ArrayList<>();
    for (E e : this) result.add(e);
    return result;
  }
}
