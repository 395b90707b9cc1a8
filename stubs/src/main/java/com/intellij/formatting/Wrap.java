// Stand-in for the platform's Wrap: where a line may be broken before the blocks that share it (its type), and
// whether the first of them is wrapped too; a child wrap belongs to a parent wrap.
package com.intellij.formatting;

import com.intellij.psi.formatter.WrappingUtil;

public class Wrap {
  private final WrapType myType;
  private final boolean myWrapFirstElement;
  private final Wrap myParent;
  private boolean myIgnoreParentWraps;

  protected Wrap(WrapType type, boolean wrapFirstElement, Wrap parent) {
    myType = type;
    myWrapFirstElement = wrapFirstElement;
    myParent = parent;
  }

  public static Wrap createWrap(WrapType type, boolean wrapFirstElement) {
    return new Wrap(type, wrapFirstElement, null);
  }

  /** A wrap of a code style option's kind (CommonCodeStyleSettings.DO_NOT_WRAP, WRAP_AS_NEEDED …). */
  public static Wrap createWrap(int type, boolean wrapFirstElement) {
    return createWrap(WrappingUtil.getWrapType(type), wrapFirstElement);
  }

  public static Wrap createChildWrap(Wrap parentWrap, WrapType type, boolean wrapFirstElement) {
    return new Wrap(type, wrapFirstElement, parentWrap);
  }

  public WrapType getType() {
    return myType;
  }

  public boolean isWrapFirstElement() {
    return myWrapFirstElement;
  }

  public Wrap getParent() {
    return myParent;
  }

  /** Breaking at this wrap leaves the lines of the parent wraps as they are. */
  public void ignoreParentWraps() {
    // Only recorded: FormatterImpl never reads this flag or a wrap's parent.
    myIgnoreParentWraps = true;
  }

  public boolean isIgnoreParentWraps() {
    return myIgnoreParentWraps;
  }

  @Override
  public String toString() {
    return "Wrap(" + myType + (myWrapFirstElement ? ", first" : "") + ")";
  }
}
