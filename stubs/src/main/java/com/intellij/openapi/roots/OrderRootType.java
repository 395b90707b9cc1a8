// Stand-in for the platform's OrderRootType: the kinds of roots a library has (classes, sources).
package com.intellij.openapi.roots;

public final class OrderRootType {
  /**
   * The platform also has DOCUMENTATION.
   */
  public static final OrderRootType CLASSES = new OrderRootType("CLASSES");
  public static final OrderRootType SOURCES = new OrderRootType("SOURCES");

  private final String myName;

  private OrderRootType(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
