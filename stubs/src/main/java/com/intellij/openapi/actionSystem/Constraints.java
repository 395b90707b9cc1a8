// Stand-in for the platform's Constraints: where an action goes when it is added to a group.
package com.intellij.openapi.actionSystem;

public class Constraints {
  public static final Constraints FIRST = new Constraints(Anchor.FIRST);
  public static final Constraints LAST = new Constraints(Anchor.LAST);

  public final Anchor myAnchor;

  public Constraints(Anchor anchor) {
    myAnchor = anchor;
  }
}
