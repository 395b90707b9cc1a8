// Stand-in for the platform's LazyParseableElement: a node made from one token whose text its type parses
// into the node's children (the text stands for the node until they are there).
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;

public class LazyParseableElement extends CompositeElement {
  private final CharSequence myText;

  public LazyParseableElement(IElementType type, CharSequence text) {
    super(type);
    myText = text;
  }

  @Override
  public CharSequence getChars() {
    return getFirstChildNode() == null ? myText : super.getChars();
  }

  @Override
  public int getTextLength() {
    return getFirstChildNode() == null ? myText.length() : super.getTextLength();
  }
}
