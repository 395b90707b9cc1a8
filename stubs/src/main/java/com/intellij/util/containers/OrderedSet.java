// Stand-in for the platform's OrderedSet: a set that keeps its elements in the order they were added.
package com.intellij.util.containers;

import java.util.LinkedHashSet;

public class OrderedSet<T> extends LinkedHashSet<T> {
}
