// Stand-in for the platform's ConcurrentList: a list that may be read and changed from several threads at once.
package com.intellij.util.containers;

import java.util.List;

public interface ConcurrentList<E> extends List<E> {
}
