// Stand-in for the platform's XmlBlock: the block of a markup node; its children are the blocks of its child nodes and
// the markup's spacing is left as written.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.TokenType;
import com.intellij.psi.formatter.common.AbstractBlock;

import java.util.ArrayList;
import java.util.List;

public class XmlBlock extends AbstractBlock {
  protected final XmlFormattingPolicy myXmlFormattingPolicy;
  private final Indent myIndent;
  private final TextRange myTextRange;

  public XmlBlock(ASTNode node, Wrap wrap, Alignment alignment, XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    super(node, wrap, alignment);
    myXmlFormattingPolicy = policy;
    myIndent = indent;
    myTextRange = textRange != null ? textRange : node.getTextRange();
  }

  @Override
  protected List<Block> buildChildren() {
    List<Block> blocks = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() != TokenType.WHITE_SPACE && child.getTextLength() > 0) {
        // Each child gets no wrap, no alignment and a none indent here, unlike the platform, which
        // sets them from the formatting policy.
        blocks.add(new XmlBlock(child, null, null, myXmlFormattingPolicy, Indent.getNoneIndent(), null));
      }
    }
    return blocks;
  }

  @Override
  public TextRange getTextRange() {
    return myTextRange;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    return null;
  }
}
