// Stand-in for the platform's ChildAttributes: the indent and alignment of a child about to be inserted in a block.
package com.intellij.formatting;

public class ChildAttributes {
  /** Indent and align the new child as the child before it. */
  public static final ChildAttributes DELEGATE_TO_PREV_CHILD = new ChildAttributes(null, null);
  /** Indent and align the new child as the child after it. */
  public static final ChildAttributes DELEGATE_TO_NEXT_CHILD = new ChildAttributes(null, null);

  private final Indent myChildIndent;
  private final Alignment myAlignment;

  public ChildAttributes(Indent childIndent, Alignment alignment) {
    myChildIndent = childIndent;
    myAlignment = alignment;
  }

  public Indent getChildIndent() {
    return myChildIndent;
  }

  public Alignment getAlignment() {
    return myAlignment;
  }
}
