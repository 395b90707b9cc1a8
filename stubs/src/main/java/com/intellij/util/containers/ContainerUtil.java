// Stand-in for the platform's ContainerUtil: the plain collection helpers the parts call.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ContainerUtil {
  /** Adds the element to the list, and removes it again when the parent is disposed. */
  public static <T> void add(@NotNull T element, @NotNull Collection<? super T> result, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    if (result.add(element)) {
      com.intellij.openapi.util.Disposer.register(parentDisposable, () -> result.remove(element));
    }
  }

  private ContainerUtil() {
  }

  /** The keys whose values differ between the maps (a missing key counts as null), with the value in each map. */
  public static <K, V> @NotNull Map<K, com.intellij.openapi.util.Couple<V>> diff(@NotNull Map<? extends K, ? extends V> map1,
                                                                                 @NotNull Map<? extends K, ? extends V> map2) {
    Set<K> keys = new LinkedHashSet<>(map1.keySet());
    keys.addAll(map2.keySet());
    Map<K, com.intellij.openapi.util.Couple<V>> result = new LinkedHashMap<>();
    for (K key : keys) {
      V value1 = map1.get(key);
      V value2 = map2.get(key);
      if (!Objects.equals(value1, value2)) result.put(key, com.intellij.openapi.util.Couple.of(value1, value2));
    }
    return result;
  }

  /** A list that may be read and changed from several threads at once (copy on write). */
  public static <T> @NotNull ConcurrentList<T> createConcurrentList() {
    class CopyOnWriteList extends java.util.concurrent.CopyOnWriteArrayList<T> implements ConcurrentList<T> {
    }
    return new CopyOnWriteList();
  }

  /** A concurrent list (copy on write) holding the given elements at first. */
  public static <T> @NotNull ConcurrentList<T> createConcurrentList(@NotNull java.util.Collection<? extends T> collection) {
    ConcurrentList<T> list = createConcurrentList();
    list.addAll(collection);
    return list;
  }

  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  public static <T> boolean exists(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    for (T t : array) if (condition.test(t)) return true;
    return false;
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) if (condition.test(t)) return true;
    return false;
  }

  public static <T> boolean or(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    return exists(iterable, condition);
  }

  public static <T> boolean or(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    return exists(array, condition);
  }

  public static <T> boolean all(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) if (!condition.test(t)) return false;
    return true;
  }

  public static <T> boolean all(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    for (T t : array) if (!condition.test(t)) return false;
    return true;
  }

  public static <T> boolean and(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    return all(iterable, condition);
  }

  public static <T> boolean and(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    return all(array, condition);
  }

  public static <T, V> @NotNull List<V> map(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.add(mapping.apply(t));
    return result;
  }

  public static <T, V> @NotNull List<V> map(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  public static <T, V> @NotNull List<V> mapNotNull(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      V v = mapping.apply(t);
      if (v != null) result.add(v);
    }
    return result;
  }

  public static <T, V> @NotNull List<V> mapNotNull(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return mapNotNull(Arrays.asList(array), mapping);
  }

  /** The non-null results of the mapping, in an array of the given array's type. */
  public static <T, V> V @NotNull [] mapNotNull(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping, V @NotNull [] emptyArray) {
    return mapNotNull(Arrays.asList(array), mapping).toArray(emptyArray);
  }

  public static <T, V> @NotNull List<V> map2ListNoNulls(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      V v = mapping.apply(t);
      if (v != null) result.add(v);
    }
    return result;
  }

  public static <T, V> @NotNull List<V> map2ListNoNulls(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return mapNotNull(array, mapping);
  }

  public static <T, V> @NotNull Set<V> map2Set(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    Set<V> result = new LinkedHashSet<>();
    for (T t : iterable) result.add(mapping.apply(t));
    return result;
  }

  public static <T, V> @NotNull Set<V> map2Set(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map2Set(Arrays.asList(array), mapping);
  }

  public static <T, V> @NotNull List<V> flatMap(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends Collection<? extends V>> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.addAll(mapping.apply(t));
    return result;
  }

  public static <T> @NotNull List<T> flatten(@NotNull Iterable<? extends Collection<? extends T>> collections) {
    List<T> result = new ArrayList<>();
    for (Collection<? extends T> c : collections) result.addAll(c);
    return result;
  }

  public static <T> @NotNull List<T> filter(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : iterable) if (condition.test(t)) result.add(t);
    return result;
  }

  public static <T> @NotNull List<T> filter(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    return filter(Arrays.asList(array), condition);
  }

  public static <T> @NotNull List<T> filterIsInstance(@NotNull Iterable<?> iterable, @NotNull Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    for (Object o : iterable) if (aClass.isInstance(o)) result.add(aClass.cast(o));
    return result;
  }

  public static <T> @NotNull List<T> filterIsInstance(Object @NotNull [] array, @NotNull Class<? extends T> aClass) {
    return filterIsInstance(Arrays.asList(array), aClass);
  }

  public static <T> @Nullable T find(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) if (condition.test(t)) return t;
    return null;
  }

  public static <T> @Nullable T find(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    for (T t : array) if (condition.test(t)) return t;
    return null;
  }

  public static <T> int count(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    int n = 0;
    for (T t : iterable) if (condition.test(t)) n++;
    return n;
  }

  public static <T> int indexOf(@NotNull List<? extends T> list, @NotNull Predicate<? super T> condition) {
    for (int i = 0; i < list.size(); i++) if (condition.test(list.get(i))) return i;
    return -1;
  }

  public static <T> @Nullable T getFirstItem(@Nullable Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  public static <T> T getFirstItem(@Nullable Collection<? extends T> items, T defaultItem) {
    return items == null || items.isEmpty() ? defaultItem : items.iterator().next();
  }

  public static <T> @Nullable T getFirstItem(@Nullable List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  public static <T> void swapElements(@NotNull List<T> list, int index1, int index2) {
    T first = list.get(index1);
    list.set(index1, list.get(index2));
    list.set(index2, first);
  }

  /** The last element an iteration gives, or null when there is none. */
  public static <T> @Nullable T iterateAndGetLastItem(@NotNull Iterable<? extends T> items) {
    T last = null;
    for (T item : items) last = item;
    return last;
  }

  /** The elements in reverse order (a new list). */
  public static <T> @NotNull List<T> reverse(@NotNull List<? extends T> elements) {
    // This returns a copy, so later changes to the source do not show. The platform returns a
    // reversed view of the source list.
    List<T> reversed = new ArrayList<>(elements);
    Collections.reverse(reversed);
    return reversed;
  }

  public static <T> @Nullable T getLastItem(@Nullable List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(items.size() - 1);
  }

  public static <T> T getLastItem(@Nullable List<? extends T> items, T defaultItem) {
    return items == null || items.isEmpty() ? defaultItem : items.get(items.size() - 1);
  }

  /** The single item, or null when there are none or several. */
  public static <T> @Nullable T getOnlyItem(@Nullable Collection<? extends T> items) {
    return items == null || items.size() != 1 ? null : items.iterator().next();
  }

  public static <T> T getOnlyItem(@Nullable Collection<? extends T> items, T defaultItem) {
    return items == null || items.size() != 1 ? defaultItem : items.iterator().next();
  }

  /** A cache map whose keys are held weakly: an entry goes once nothing else holds its key. */
  public static <K, V> @NotNull Map<K, V> createWeakKeyWeakValueMap() {
    // Values are held strongly here, so an entry stays while its key lives. The platform's map
    // holds values weakly as well.
    return Collections.synchronizedMap(new WeakHashMap<>());
  }

  /** The element at the index, or the default when the list is shorter. */
  public static <T> T getOrElse(@NotNull List<? extends T> list, int index, T defaultValue) {
    return index >= 0 && index < list.size() ? list.get(index) : defaultValue;
  }

  public static <K, V> V getOrElse(@NotNull Map<K, V> map, K key, V defaultValue) {
    V v = map.get(key);
    return v == null ? defaultValue : v;
  }

  public static <T> void addIfNotNull(@NotNull Collection<? super T> result, @Nullable T element) {
    if (element != null) result.add(element);
  }

  /** Adds the elements that are not null. */
  public static <T> void addAllNotNull(@NotNull Collection<? super T> result, @NotNull Collection<? extends T> elements) {
    for (T element : elements) addIfNotNull(result, element);
  }

  /** Removes each of the elements from the collection; whether it changed. */
  public static <T> boolean removeAll(@NotNull Collection<T> collection, T @NotNull ... elements) {
    return collection.removeAll(Arrays.asList(elements));
  }

  public static <T> boolean addAll(@NotNull Collection<? super T> collection, T @NotNull ... elements) {
    return Collections.addAll(collection, elements);
  }

  public static <T> boolean addAll(@NotNull Collection<? super T> collection, @NotNull Iterable<? extends T> elements) {
    boolean changed = false;
    for (T t : elements) changed |= collection.add(t);
    return changed;
  }

  /** The entries of both maps in a new map; a key in both keeps the second map's value. */
  public static <K, V> @NotNull Map<K, V> union(@NotNull Map<? extends K, ? extends V> a, @NotNull Map<? extends K, ? extends V> b) {
    Map<K, V> result = new HashMap<>(a);
    result.putAll(b);
    return result;
  }

  public static <T> @NotNull Set<T> union(@NotNull Collection<? extends T> a, @NotNull Collection<? extends T> b) {
    Set<T> result = new LinkedHashSet<>(a);
    result.addAll(b);
    return result;
  }

  public static <T> @NotNull List<T> concat(@NotNull Collection<? extends T> a, @NotNull Collection<? extends T> b) {
    List<T> result = new ArrayList<>(a);
    result.addAll(b);
    return result;
  }

  @SafeVarargs
  public static <T> @NotNull List<T> concat(@NotNull List<? extends T> @NotNull ... lists) {
    List<T> result = new ArrayList<>();
    for (List<? extends T> list : lists) result.addAll(list);
    return result;
  }

  public static <T> @NotNull List<T> append(@NotNull List<? extends T> list, T @NotNull ... values) {
    List<T> result = new ArrayList<>(list);
    Collections.addAll(result, values);
    return result;
  }

  public static <T> @NotNull List<T> prepend(@NotNull List<? extends T> list, T @NotNull ... values) {
    List<T> result = new ArrayList<>(Arrays.asList(values));
    result.addAll(list);
    return result;
  }

  public static <T> @NotNull Collection<T> subtract(@NotNull Collection<? extends T> from, @NotNull Collection<? extends T> what) {
    List<T> result = new ArrayList<>(from);
    result.removeAll(what);
    return result;
  }

  public static <T> @NotNull Collection<T> intersection(@NotNull Collection<? extends T> a, @NotNull Collection<? extends T> b) {
    List<T> result = new ArrayList<>();
    for (T t : a) if (b.contains(t)) result.add(t);
    return result;
  }

  public static <T> boolean intersects(@NotNull Collection<? extends T> a, @NotNull Collection<? extends T> b) {
    for (T t : a) if (b.contains(t)) return true;
    return false;
  }

  public static <T> @NotNull List<T> createMaybeSingletonList(@Nullable T element) {
    return element == null ? Collections.emptyList() : Collections.singletonList(element);
  }

  public static <T> @NotNull Set<T> createMaybeSingletonSet(@Nullable T element) {
    return element == null ? Collections.emptySet() : Collections.singleton(element);
  }

  @SafeVarargs
  public static <T> @NotNull HashSet<T> newHashSet(T @NotNull ... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  public static <T> @NotNull List<T> notNullize(@Nullable List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }

  public static <T> @NotNull List<T> sorted(@NotNull Collection<? extends T> list, @NotNull Comparator<? super T> comparator) {
    List<T> result = new ArrayList<>(list);
    result.sort(comparator);
    return result;
  }

  /** Sorts the list in place in the natural order of its items. */
  public static <T extends Comparable<? super T>> void sort(@NotNull List<T> list) {
    list.sort(null);
  }

  public static <T> void sort(@NotNull List<T> list, @NotNull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  /** A list safe to change while it is iterated (each change copies it). */
  public static <T> java.util.List<T> createLockFreeCopyOnWriteList() {
    return new java.util.concurrent.CopyOnWriteArrayList<>();
  }

  public static <T> T[] toArray(java.util.Collection<? extends T> collection, java.util.function.IntFunction<? extends T[]> factory) {
    return collection.toArray(factory.apply(collection.size()));
  }

  /** The mapped values of the array, as an array of the given component class. */
  @SuppressWarnings("unchecked")
  public static <T, V> V[] map2Array(T[] array, Class<V> aClass, java.util.function.Function<? super T, ? extends V> mapper) {
    V[] result = (V[])java.lang.reflect.Array.newInstance(aClass, array.length);
    for (int i = 0; i < array.length; i++) result[i] = mapper.apply(array[i]);
    return result;
  }

  /** The mapped values of the collection, in its order, as an array of the given component class. */
  @SuppressWarnings("unchecked")
  public static <T, V> V[] map2Array(Collection<? extends T> collection, Class<V> aClass, java.util.function.Function<? super T, ? extends V> mapper) {
    V[] result = (V[])java.lang.reflect.Array.newInstance(aClass, collection.size());
    int i = 0;
    for (T item : collection) result[i++] = mapper.apply(item);
    return result;
  }

  /** Hands each element to the processor until it answers false; false then. */
  public static <T> boolean process(Iterable<? extends T> iterable, com.intellij.util.Processor<? super T> processor) {
    for (T t : iterable) {
      if (!processor.process(t)) return false;
    }
    return true;
  }

  @SafeVarargs
  public static <T> java.util.LinkedHashSet<T> newLinkedHashSet(T... elements) {
    return new java.util.LinkedHashSet<>(java.util.Arrays.asList(elements));
  }

  public static boolean isEmpty(@Nullable java.util.Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /** The pairs of the elements at the same places, as far as the shorter reaches. */
  public static <A, B> @NotNull List<com.intellij.openapi.util.Pair<A, B>> zip(@NotNull Iterable<? extends A> first, @NotNull Iterable<? extends B> second) {
    List<com.intellij.openapi.util.Pair<A, B>> result = new java.util.ArrayList<>();
    java.util.Iterator<? extends A> a = first.iterator();
    java.util.Iterator<? extends B> b = second.iterator();
    while (a.hasNext() && b.hasNext()) result.add(com.intellij.openapi.util.Pair.create(a.next(), b.next()));
    return result;
  }

  /** The first [maxItems] elements (all when there are no more). */
  public static <T> @NotNull List<T> getFirstItems(@NotNull List<T> items, int maxItems) {
    return items.subList(0, Math.min(maxItems, items.size()));
  }

  public static <K, V> @NotNull java.util.Map<K, V> unmodifiableOrEmptyMap(@Nullable java.util.Map<? extends K, ? extends V> map) {
    return map == null || map.isEmpty() ? java.util.Collections.emptyMap() : java.util.Collections.unmodifiableMap(map);
  }

  /** The last element of the list that meets the condition, or null. */
  public static <T> T findLast(@NotNull List<? extends T> list, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    int index = lastIndexOf(list, condition);
    return index < 0 ? null : list.get(index);
  }

  /** The index of the last element that meets the condition, or -1. */
  public static <T> int lastIndexOf(@NotNull List<? extends T> list, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (condition.value(list.get(i))) return i;
    }
    return -1;
  }

  /** The list from the index on. */
  public static <T> @NotNull List<T> subList(@NotNull List<T> list, int from) {
    return list.subList(from, list.size());
  }

  @SafeVarargs
  public static <T> @NotNull LinkedList<T> newLinkedList(T @NotNull ... elements) {
    return new LinkedList<>(Arrays.asList(elements));
  }

  public static <T> @NotNull ArrayList<T> newArrayList(@NotNull Iterable<? extends T> iterable) {
    ArrayList<T> result = new ArrayList<>();
    for (T t : iterable) result.add(t);
    return result;
  }

  /** A map of the key-value pairs the elements map to (a later pair wins for the same key). */
  public static <T, K, V> @NotNull Map<K, V> map2Map(@NotNull Collection<? extends T> collection,
                                                     @NotNull Function<? super T, ? extends com.intellij.openapi.util.Pair<? extends K, ? extends V>> mapper) {
    Map<K, V> result = new HashMap<>();
    for (T t : collection) {
      com.intellij.openapi.util.Pair<? extends K, ? extends V> pair = mapper.apply(t);
      result.put(pair.first, pair.second);
    }
    return result;
  }

  /** The elements by their keys. */
  public static <K, V> @NotNull MultiMap<K, V> groupBy(@NotNull Iterable<? extends V> collection, @NotNull Function<? super V, ? extends K> grouper) {
    MultiMap<K, V> result = MultiMap.create();
    for (V v : collection) result.putValue(grouper.apply(v), v);
    return result;
  }

  /** The mapped elements of an array in an array (the given one when it is large enough). */
  public static <T, V> V @NotNull [] map2Array(T @NotNull [] array, V @NotNull [] to, @NotNull Function<? super T, ? extends V> mapper) {
    return map2Array(Arrays.asList(array), to, mapper);
  }

  /** The mapped elements in an array (the given one when it is large enough). */
  public static <T, V> V @NotNull [] map2Array(@NotNull Collection<? extends T> collection, V @NotNull [] to,
                                               @NotNull Function<? super T, ? extends V> mapper) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapper.apply(t));
    return result.toArray(to);
  }

  /** The lists hold the same objects (compared by identity) in the same order. */
  public static <T> boolean equalsIdentity(@NotNull List<? extends T> list1, @NotNull List<? extends T> list2) {
    if (list1.size() != list2.size()) return false;
    for (int i = 0; i < list1.size(); i++) {
      if (list1.get(i) != list2.get(i)) return false;
    }
    return true;
  }

  /** The first element that is an instance of the class, or null. */
  public static <T, V extends T> V findInstance(Iterable<? extends T> iterable, Class<V> aClass) {
    for (T t : iterable) {
      if (aClass.isInstance(t)) return aClass.cast(t);
    }
    return null;
  }
}
