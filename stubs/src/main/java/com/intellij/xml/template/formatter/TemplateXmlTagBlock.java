// Stand-in for the platform's TemplateXmlTagBlock: the markup block of a tag in a template file.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

public class TemplateXmlTagBlock extends TemplateXmlBlock {
  public TemplateXmlTagBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                             XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    super(builder, node, wrap, alignment, policy, indent, textRange);
  }
}
