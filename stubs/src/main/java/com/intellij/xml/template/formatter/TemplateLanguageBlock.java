// Stand-in for the platform's TemplateLanguageBlock: the block of a template language's node. Its sub-blocks are those
// its model builder makes for its child nodes (whitespace left out), with the indent, alignment and wrap the block gives
// each child; the file's own sub-blocks go through the builder's afterMerge.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class TemplateLanguageBlock extends AbstractBlock implements BlockWithParent {
  private final AbstractXmlTemplateFormattingModelBuilder myBuilder;
  private final CodeStyleSettings mySettings;
  private final XmlFormattingPolicy myXmlFormattingPolicy;
  private Indent myIndent;
  private BlockWithParent myParent;

  protected TemplateLanguageBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                                  CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(node, wrap, alignment);
    myBuilder = builder;
    mySettings = settings;
    myXmlFormattingPolicy = xmlFormattingPolicy;
    myIndent = indent;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  public XmlFormattingPolicy getXmlFormattingPolicy() {
    return myXmlFormattingPolicy;
  }

  @Override
  protected List<Block> buildChildren() {
    try {
      return buildChildrenWithMerge();
    }
    catch (FragmentedTemplateException e) {
      return EMPTY;
    }
  }

  /** The blocks of the child nodes; at the file, as the builder's afterMerge groups them. */
  protected List<Block> buildChildrenWithMerge() throws FragmentedTemplateException {
    List<Block> children = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == TokenType.WHITE_SPACE || child.getTextLength() == 0) continue;
      Block block = myBuilder.createChildBlock(child, mySettings, myXmlFormattingPolicy, getChildIndent(child), getChildAlignment(child),
                                               getChildWrap(child));
      if (block instanceof BlockWithParent withParent) withParent.setParent(this);
      children.add(block);
    }
    // In this stub templateOnly is always true and no markup blocks are merged in, while the
    // platform merges the markup language's blocks with these before calling afterMerge.
    return myNode.getTreeParent() == null ? myBuilder.afterMerge(children, true, mySettings, myXmlFormattingPolicy) : children;
  }

  protected Indent getChildIndent(ASTNode node) {
    return Indent.getNoneIndent();
  }

  protected Alignment getChildAlignment(ASTNode child) {
    return null;
  }

  protected Wrap getChildWrap(ASTNode child) {
    return null;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  public void setIndent(Indent indent) {
    myIndent = indent;
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    return null;
  }

  @Override
  public BlockWithParent getParent() {
    return myParent;
  }

  @Override
  public void setParent(BlockWithParent newParent) {
    myParent = newParent;
  }
}
