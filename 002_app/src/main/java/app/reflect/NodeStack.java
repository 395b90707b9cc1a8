package app.reflect;

import java.util.ArrayDeque;

/**
 * A stack of nodes: the node pushed or added last is popped first.
 */
public class NodeStack {
  private final ArrayDeque<Object> nodes = new ArrayDeque<>();

  public void push(Object node) {
    nodes.push(node);
  }

  public void add(Object node) {
    // This does the same as push and puts the node on top.
    nodes.push(node);
  }

  public Object pop() {
    return nodes.pop();
  }

  public boolean isEmpty() {
    return nodes.isEmpty();
  }
}
