// Stand-in for the platform's Stack: a list used as a last-in, first-out stack.
package com.intellij.util.containers;

import java.util.ArrayList;

public class Stack<T> extends ArrayList<T> {
  public Stack() {
  }

  /** A stack holding the elements, the last one on top. */
  public Stack(java.util.Collection<? extends T> elements) {
    super(elements);
  }

  public void push(T t) {
    add(t);
  }

  public T pop() {
    return remove(size() - 1);
  }

  public T peek() {
    return get(size() - 1);
  }

  public boolean empty() {
    return isEmpty();
  }
}
