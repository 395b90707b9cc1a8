// Stand-in for the platform's AbstractXmlTemplateFormattingModelBuilder: the formatting model of a template file. Its
// root is the template language's block of the file; the file's top-level blocks are handed to afterMerge (which may
// group them), as the platform does where it merges them with the markup's blocks. This host formats no markup
// language, so the top level holds the template's blocks only.
package com.intellij.xml.template.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

import java.util.List;

public abstract class AbstractXmlTemplateFormattingModelBuilder implements FormattingModelBuilder {
  @Override
  public FormattingModel createModel(FormattingContext formattingContext) {
    PsiFile file = formattingContext.getContainingFile();
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    Block root = createTemplateLanguageBlock(file.getNode(), settings, new XmlFormattingPolicy(settings), Indent.getNoneIndent(), null, null);
    return () -> root;
  }

  protected abstract boolean isTemplateFile(PsiFile file);

  public abstract boolean isOuterLanguageElement(PsiElement element);

  public abstract boolean isMarkupLanguageElement(PsiElement element);

  protected abstract Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy,
                                                       Indent indent, Alignment alignment, Wrap wrap);

  /** The top-level blocks of the file after they were built (templateOnly: no markup block among them). */
  protected List<Block> afterMerge(List<Block> subBlocks, boolean templateOnly, CodeStyleSettings settings,
                                   XmlFormattingPolicy xmlFormattingPolicy) {
    return subBlocks;
  }

  protected XmlBlock createXmlBlock(ASTNode node, Wrap wrap, Alignment alignment, XmlFormattingPolicy xmlFormattingPolicy, Indent indent,
                                    TextRange textRange) {
    return new TemplateXmlBlock(this, node, wrap, alignment, xmlFormattingPolicy, indent, textRange);
  }

  Block createChildBlock(ASTNode node, CodeStyleSettings settings, XmlFormattingPolicy policy, Indent indent, Alignment alignment,
                         Wrap wrap) {
    return createTemplateLanguageBlock(node, settings, policy, indent, alignment, wrap);
  }
}
