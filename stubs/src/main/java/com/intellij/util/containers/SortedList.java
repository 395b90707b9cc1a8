// Stand-in for the platform's SortedList: a list kept in the comparator's order (add puts an element in its place;
// an element equal to others goes after them).
package com.intellij.util.containers;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedList<T> extends AbstractList<T> {
  private final Comparator<? super T> myComparator;
  private final List<T> myElements = new ArrayList<>();

  public SortedList(Comparator<? super T> comparator) {
    myComparator = comparator;
  }

  public Comparator<? super T> getComparator() {
    return myComparator;
  }

  @Override
  public boolean add(T element) {
    int low = 0;
    int high = myElements.size();
    while (low < high) {
      int middle = (low + high) >>> 1;
      if (myComparator.compare(myElements.get(middle), element) <= 0) low = middle + 1;
      else high = middle;
    }
    myElements.add(low, element);
    modCount++;
    return true;
  }

  /** Adds the element in its place (the index is not used: the order decides). */
  @Override
  public void add(int index, T element) {
    add(element);
  }

  @Override
  public boolean addAll(Collection<? extends T> elements) {
    for (T element : elements) add(element);
    return !elements.isEmpty();
  }

  @Override
  public T get(int index) {
    return myElements.get(index);
  }

  @Override
  public T remove(int index) {
    modCount++;
    return myElements.remove(index);
  }

  @Override
  public int size() {
    return myElements.size();
  }

  @Override
  public void clear() {
    modCount++;
    myElements.clear();
  }
}
