// Stand-in for the platform's XmlBlock: the block of a markup node; its children are the blocks of its child nodes and
// the markup's spacing is left as written.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.TokenType;

import java.util.ArrayList;
import java.util.List;

public class XmlBlock implements ASTBlock {
  protected final ASTNode myNode;
  protected final XmlFormattingPolicy myXmlFormattingPolicy;
  private final Wrap myWrap;
  private final Alignment myAlignment;
  private final Indent myIndent;
  private final TextRange myTextRange;
  private List<Block> mySubBlocks;

  public XmlBlock(ASTNode node, Wrap wrap, Alignment alignment, XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    myNode = node;
    myWrap = wrap;
    myAlignment = alignment;
    myXmlFormattingPolicy = policy;
    myIndent = indent;
    myTextRange = textRange != null ? textRange : node.getTextRange();
  }

  @Override
  public ASTNode getNode() {
    return myNode;
  }

  @Override
  public TextRange getTextRange() {
    return myTextRange;
  }

  @Override
  public List<Block> getSubBlocks() {
    if (mySubBlocks == null) {
      List<Block> blocks = new ArrayList<>();
      for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() != TokenType.WHITE_SPACE && child.getTextLength() > 0) {
          blocks.add(new XmlBlock(child, null, null, myXmlFormattingPolicy, Indent.getNoneIndent(), null));
        }
      }
      mySubBlocks = blocks;
    }
    return mySubBlocks;
  }

  @Override
  public Wrap getWrap() {
    return myWrap;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @Override
  public Alignment getAlignment() {
    return myAlignment;
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    return null;
  }

  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(Indent.getNoneIndent(), null);
  }

  @Override
  public boolean isIncomplete() {
    return false;
  }

  @Override
  public boolean isLeaf() {
    return myNode.getFirstChildNode() == null;
  }
}
