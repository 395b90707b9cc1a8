// Stand-in for the platform's FoldingDescriptor: a range of a file's text that folds, with the node it belongs to.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public class FoldingDescriptor {
  public static final FoldingDescriptor[] EMPTY_ARRAY = new FoldingDescriptor[0];

  private final ASTNode myElement;
  private final TextRange myRange;

  public FoldingDescriptor(ASTNode node, TextRange range) {
    if (range.getLength() <= 0) throw new IllegalArgumentException("Invalid folding descriptor range: " + range);
    myElement = node;
    myRange = range;
  }

  public ASTNode getElement() {
    return myElement;
  }

  public TextRange getRange() {
    return myRange;
  }
}
