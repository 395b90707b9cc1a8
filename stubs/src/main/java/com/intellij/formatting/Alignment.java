// Stand-in for the platform's Alignment: blocks given the same alignment start (or, anchored right, end) in the same
// column; a child alignment follows its base one.
package com.intellij.formatting;

public class Alignment {
  public enum Anchor {
    LEFT, RIGHT
  }

  private final boolean myAllowBackwardShift;
  private final Anchor myAnchor;
  private final Alignment myBase;

  protected Alignment(boolean allowBackwardShift, Anchor anchor, Alignment base) {
    myAllowBackwardShift = allowBackwardShift;
    myAnchor = anchor;
    myBase = base;
  }

  public static Alignment createAlignment() {
    return createAlignment(false);
  }

  /** allowBackwardShift: a later block may move the blocks aligned before it to its column. */
  public static Alignment createAlignment(boolean allowBackwardShift) {
    return createAlignment(allowBackwardShift, Anchor.LEFT);
  }

  public static Alignment createAlignment(boolean allowBackwardShift, Anchor anchor) {
    return new Alignment(allowBackwardShift, anchor, null);
  }

  public static Alignment createChildAlignment(Alignment base) {
    return new Alignment(false, Anchor.LEFT, base);
  }

  public boolean isAllowBackwardShift() {
    return myAllowBackwardShift;
  }

  public Anchor getAnchor() {
    return myAnchor;
  }

  public Alignment getBase() {
    return myBase;
  }
}
