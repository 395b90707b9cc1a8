// Stand-in for the platform's Indent: how far a block is indented from its parent — none, normal, continuation,
// label, outdent or a number of spaces; relative to the direct parent or to the parent that starts its line.
package com.intellij.formatting;

/**
 * Indents here are plain objects that this class builds itself. The platform's abstract Indent
 * instead hands creation of every indent to an IndentFactory.
 */
public class Indent {
  public enum Type {
    NONE, LABEL, NORMAL, CONTINUATION, CONTINUATION_WITHOUT_FIRST, SPACES, OUTDENT
  }

  private final Type myType;
  private final int mySpaces;
  private final boolean myRelativeToDirectParent;
  private final boolean myEnforceIndentToChildren;
  private final boolean myAbsolute;

  protected Indent(Type type, int spaces, boolean relativeToDirectParent, boolean enforceIndentToChildren, boolean absolute) {
    myType = type;
    mySpaces = spaces;
    myRelativeToDirectParent = relativeToDirectParent;
    myEnforceIndentToChildren = enforceIndentToChildren;
    myAbsolute = absolute;
  }

  private static final Indent NONE = new Indent(Type.NONE, 0, false, false, false);
  private static final Indent ABSOLUTE_NONE = new Indent(Type.NONE, 0, false, false, true);
  private static final Indent NORMAL = new Indent(Type.NORMAL, 0, false, false, false);
  private static final Indent CONTINUATION = new Indent(Type.CONTINUATION, 0, false, false, false);
  private static final Indent CONTINUATION_WITHOUT_FIRST = new Indent(Type.CONTINUATION_WITHOUT_FIRST, 0, false, false, false);
  private static final Indent LABEL = new Indent(Type.LABEL, 0, false, false, false);

  public static Indent getNoneIndent() {
    return NONE;
  }

  /** No indent from the start of the line, whatever the parents' indents. */
  public static Indent getAbsoluteNoneIndent() {
    return ABSOLUTE_NONE;
  }

  public static Indent getNormalIndent() {
    return NORMAL;
  }

  public static Indent getNormalIndent(boolean relativeToDirectParent) {
    return new Indent(Type.NORMAL, 0, relativeToDirectParent, false, false);
  }

  public static Indent getContinuationIndent() {
    return CONTINUATION;
  }

  public static Indent getContinuationIndent(boolean relativeToDirectParent) {
    return new Indent(Type.CONTINUATION, 0, relativeToDirectParent, false, false);
  }

  /** Continuation indent for every block but the first of its parent. */
  public static Indent getContinuationWithoutFirstIndent() {
    return CONTINUATION_WITHOUT_FIRST;
  }

  public static Indent getLabelIndent() {
    return LABEL;
  }

  public static Indent getSpaceIndent(int spaces) {
    return new Indent(Type.SPACES, spaces, false, false, false);
  }

  public static Indent getSpaceIndent(int spaces, boolean relativeToDirectParent) {
    return new Indent(Type.SPACES, spaces, relativeToDirectParent, false, false);
  }

  public static Indent getIndent(Type type, boolean relativeToDirectParent, boolean enforceIndentToChildren) {
    return new Indent(type, 0, relativeToDirectParent, enforceIndentToChildren, false);
  }

  public static Indent getIndent(Type type, int spaces, boolean relativeToDirectParent, boolean enforceIndentToChildren) {
    return new Indent(type, spaces, relativeToDirectParent, enforceIndentToChildren, false);
  }

  public static Indent getSmartIndent(Type type) {
    return new Indent(type, 0, false, false, false);
  }

  public Type getType() {
    return myType;
  }

  public int getSpaces() {
    return mySpaces;
  }

  public boolean isRelativeToDirectParent() {
    return myRelativeToDirectParent;
  }

  public boolean isEnforceIndentToChildren() {
    return myEnforceIndentToChildren;
  }

  public boolean isAbsolute() {
    return myAbsolute;
  }

  @Override
  public String toString() {
    return "Indent(" + myType + (myType == Type.SPACES ? " " + mySpaces : "") + ")";
  }
}
