// Stand-in for the platform's ArrayUtil: array helpers.
package com.intellij.util;

import java.util.Arrays;

public final class ArrayUtil extends ArrayUtilRt {
  private ArrayUtil() {
  }

  /** A copy of the array. */
  public static <T> T[] copyOf(T[] original) {
    return original.clone();
  }

  /** A copy of the array in reverse order. */
  public static <T> T[] reverseArray(T[] array) {
    T[] result = array.clone();
    for (int i = 0, j = result.length - 1; i < j; i++, j--) {
      T t = result[i];
      result[i] = result[j];
      result[j] = t;
    }
    return result;
  }

  public static <T> T getFirstElement(T[] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  public static <T> T getLastElement(T[] array) {
    return array == null || array.length == 0 ? null : array[array.length - 1];
  }

  public static int indexOf(int[] array, int element) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == element) return i;
    }
    return -1;
  }

  public static <T> int indexOf(T[] array, T element) {
    return find(array, element);
  }

  public static <T> int indexOfIdentity(T[] array, T element) {
    for (int i = 0; i < array.length; i++) if (array[i] == element) return i;
    return -1;
  }

  public static <T> boolean contains(T element, T[] array) {
    return find(array, element) >= 0;
  }

  public static <T> boolean isEmpty(T[] array) {
    return array == null || array.length == 0;
  }

  public static <T> T[] append(T[] array, T element) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /** The first array's elements followed by the second's. */
  @SafeVarargs
  public static <T> T[] mergeArrays(T[] first, T... second) {
    // This stub always builds a new array, while the platform's returns second itself when first
    // is empty and first itself when second is empty.
    T[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  public static <T> T[] prepend(T element, T[] array) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    System.arraycopy(array, 0, result, 1, array.length);
    result[0] = element;
    return result;
  }

  public static int[] newIntArray(int count) {
    return new int[count];
  }

  public static String[] newStringArray(int count) {
    return new String[count];
  }

  /** The collection's elements in an array of the class. */
  @SuppressWarnings("unchecked")
  public static Object[] toObjectArray(java.util.Collection<?> collection) {
    return collection.toArray();
  }

  public static <T> T[] toObjectArray(java.util.Collection<? extends T> collection, Class<T> aClass) {
    return collection.toArray((T[])java.lang.reflect.Array.newInstance(aClass, collection.size()));
  }
}
