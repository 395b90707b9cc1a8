// Stand-in for the platform's TemplateLanguageBlock: the block of a template language's node. Its sub-blocks are those
// its model builder makes for its child nodes (whitespace left out), with the indent, alignment and wrap the block gives
// each child; the file's own sub-blocks go through the builder's afterMerge.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TemplateLanguageBlock implements ASTBlock, BlockWithParent {
  protected static final List<Block> EMPTY = Collections.emptyList();

  protected final ASTNode myNode;
  private final AbstractXmlTemplateFormattingModelBuilder myBuilder;
  private final Wrap myWrap;
  private final Alignment myAlignment;
  private final CodeStyleSettings mySettings;
  private final XmlFormattingPolicy myXmlFormattingPolicy;
  private Indent myIndent;
  private BlockWithParent myParent;
  private List<Block> mySubBlocks;

  protected TemplateLanguageBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                                  CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    myBuilder = builder;
    myNode = node;
    myWrap = wrap;
    myAlignment = alignment;
    mySettings = settings;
    myXmlFormattingPolicy = xmlFormattingPolicy;
    myIndent = indent;
  }

  @Override
  public ASTNode getNode() {
    return myNode;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  public XmlFormattingPolicy getXmlFormattingPolicy() {
    return myXmlFormattingPolicy;
  }

  @Override
  public TextRange getTextRange() {
    return myNode.getTextRange();
  }

  @Override
  public List<Block> getSubBlocks() {
    if (mySubBlocks == null) {
      try {
        mySubBlocks = buildChildrenWithMerge();
      }
      catch (FragmentedTemplateException e) {
        mySubBlocks = EMPTY;
      }
    }
    return mySubBlocks;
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
  public Wrap getWrap() {
    return myWrap;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  public void setIndent(Indent indent) {
    myIndent = indent;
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

  @Override
  public BlockWithParent getParent() {
    return myParent;
  }

  @Override
  public void setParent(BlockWithParent newParent) {
    myParent = newParent;
  }
}
