// Stand-in for the platform's Block: a node of a formatting model — a text range with its sub-blocks, and how it is
// indented, aligned and wrapped, and the spacing between two of its children.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

import java.util.List;

public interface Block {
  TextRange getTextRange();

  List<Block> getSubBlocks();

  Wrap getWrap();

  Indent getIndent();

  Alignment getAlignment();

  /** The spacing between two neighbouring children (child1 is null before the first); null leaves it as it is. */
  Spacing getSpacing(Block child1, Block child2);

  /** The indent and alignment of a child inserted at the index. */
  ChildAttributes getChildAttributes(int newChildIndex);

  /** Whether the block's code is unfinished (a child typed next belongs in it). */
  boolean isIncomplete();

  boolean isLeaf();

  default String getDebugName() {
    return null;
  }
}
