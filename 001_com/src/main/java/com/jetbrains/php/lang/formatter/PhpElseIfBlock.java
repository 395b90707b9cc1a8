package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * The block of an elseif keyword: a leaf that stays whole (its spacing is set by the if statement around it).
 */
public class PhpElseIfBlock extends PhpBlock {
  /**
   * The wrap, alignment and indent are passed on unchanged to PhpBlock.
   */
  protected PhpElseIfBlock(AbstractXmlTemplateFormattingModelBuilder builder, @NotNull ASTNode node, Wrap wrap, Alignment alignment,
                           CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  @Override
  public boolean isLeaf() {
    // As a leaf, elseif gets no sub-blocks, so the formatter never spaces or wraps anything inside
    // the keyword.
    return true;
  }
}
