package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The link of a chained call or field access after its receiver (the arrow, the name and the arguments) as one block, so
 * that the link moves, indents and aligns as a whole; it takes the indent, alignment and wrap of its arrow.
 */
public class PhpChainBlock implements Block {
  private final ASTNode myNode;
  private final List<Block> mySubBlocks;
  private final PhpSpacingProcessor mySpacingProcessor;
  private final TextRange myTextRange;

  public PhpChainBlock(@NotNull ASTNode node, @NotNull List<Block> subBlocks, @NotNull PhpSpacingProcessor spacingProcessor) {
    myNode = node;
    mySubBlocks = subBlocks;
    mySpacingProcessor = spacingProcessor;
    // Spans from the start of the first sub-block to the end of the last. The list must hold at
    // least one block, since get(0) throws on an empty list.
    myTextRange = new TextRange(subBlocks.get(0).getTextRange().getStartOffset(),
                                subBlocks.get(subBlocks.size() - 1).getTextRange().getEndOffset());
  }

  public ASTNode getNode() {
    return myNode;
  }

  @Override
  public TextRange getTextRange() {
    return myTextRange;
  }

  @Override
  public List<Block> getSubBlocks() {
    return mySubBlocks;
  }

  @Override
  public Wrap getWrap() {
    // Wrap, indent and alignment are all taken from the first sub-block, the arrow, so the whole
    // link wraps, indents and aligns where the arrow would.
    return mySubBlocks.get(0).getWrap();
  }

  @Override
  public Indent getIndent() {
    return mySubBlocks.get(0).getIndent();
  }

  @Override
  public Alignment getAlignment() {
    return mySubBlocks.get(0).getAlignment();
  }

  @Override
  public Spacing getSpacing(Block child1, @NotNull Block child2) {
    // The parts of the link are spaced by the shared PHP spacing processor, as any other PHP block
    // is.
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  @Override
  public @NotNull ChildAttributes getChildAttributes(int newChildIndex) {
    // A new child typed inside the link gets a continuation indent and no alignment.
    return new ChildAttributes(Indent.getContinuationIndent(), null);
  }

  @Override
  public boolean isIncomplete() {
    return false;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }
}
