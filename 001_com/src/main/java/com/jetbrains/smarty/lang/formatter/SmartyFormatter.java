/*
 * Connects Smarty files to the shared XML-template formatting model. The inherited builder asks
 * this class whether a file is a SmartyFile and which elements are outer-language or markup
 * elements. For template-language nodes it calls back here, and each such node becomes a
 * SmartyBlock built from the node, indent, alignment, wrap, settings and policy.
 */
package com.jetbrains.smarty.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.SmartyElementTypes;

import org.jetbrains.annotations.Nullable;

public final class SmartyFormatter extends AbstractXmlTemplateFormattingModelBuilder
{
    @Override
    protected boolean isTemplateFile(final PsiFile file)
    {
        return file instanceof SmartyFile;
    }

    @Override
    public boolean isOuterLanguageElement(final PsiElement element)
    {
        return PhpPsiUtil.isOfType(element, SmartyElementTypes.OUTER_ELEMENT_TYPE);
    }
    
    @Override
    public boolean isMarkupLanguageElement(PsiElement element)
    {
        // An element of either TEMPLATE_DATA or TEMPLATE_HTML_TEXT counts as markup; any other
        // type yields false.
        return PhpPsiUtil.isOfType(element, SmartyElementTypes.TEMPLATE_DATA, SmartyElementTypes.TEMPLATE_HTML_TEXT);
    }
    
    @Override
    protected Block createTemplateLanguageBlock(final ASTNode node, final CodeStyleSettings settings,
            final XmlFormattingPolicy xmlFormattingPolicy, final Indent indent, @Nullable final Alignment alignment,
            @Nullable final Wrap wrap)
    {
        // SmartyBlock takes wrap and alignment before settings, an order that differs from this
        // method's parameters.
        return new SmartyBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }
}
