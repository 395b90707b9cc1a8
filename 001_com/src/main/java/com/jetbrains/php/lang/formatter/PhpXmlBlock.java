package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.intellij.xml.template.formatter.TemplateXmlBlock;

/**
 * The block of the HTML markup of a PHP file, made by the PHP formatting model builder.
 */
public class PhpXmlBlock extends TemplateXmlBlock {
  public PhpXmlBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                     XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    // All layout comes from TemplateXmlBlock. The text range bounds the block to the part of the
    // node's text it covers.
    super(builder, node, wrap, alignment, policy, indent, textRange);
  }
}
