/*
 * Builds the formatting model for PHP files that mix PHP code with HTML markup, on top of the XML
 * template formatting model builder. For each template node it picks a block kind: multiline
 * string literals and `elseif` keywords get dedicated blocks, every other node gets a plain
 * PhpBlock, and markup nodes get PhpXmlBlock. After sub-blocks are merged, afterMerge collects
 * each run of PhpBlocks that begins at an opening tag into one synthetic block and reparents its
 * members. The PHP regions are then formatted as units placed among the markup blocks.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFormattingModelBuilder extends AbstractXmlTemplateFormattingModelBuilder {

    /**
     * Only PhpFile instances count as template files for the base builder.
     */
    protected boolean isTemplateFile(final PsiFile file) {
        return file instanceof PhpFile;
    }

    @Override
    public boolean isOuterLanguageElement(final PsiElement element) {
        return PhpPsiUtil.isOfType(element, PhpElementTypes.PHP_OUTER_TYPE);
    }

    public boolean isMarkupLanguageElement(final PsiElement element) {
        return PhpPsiUtil.isOfType(element, PhpElementTypes.HTML);
    }

    protected Block createTemplateLanguageBlock(final ASTNode node, final CodeStyleSettings settings, final
    XmlFormattingPolicy xmlFormattingPolicy,
                                                Indent indent,
                                                final @Nullable Alignment alignment,
                                                final @Nullable Wrap wrap) {
        final IElementType elType = node.getElementType();
        // Only string literals that actually span lines get the multiline block, whatever their
        // quote style; single-line literals fall through to a plain PhpBlock.
        if ((elType == PhpTokenTypes.STRING_LITERAL || elType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) && node.textContains('\n')) {
            return new PhpMultilineStringLiteralBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
        }
        if (elType == PhpTokenTypes.kwELSEIF) {
            return new PhpElseIfBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
        }
        return new PhpBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }

    @Override
    protected List<Block> afterMerge(List<Block> subBlocks, boolean templateOnly, CodeStyleSettings settings,
                                     final @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
        List<Block> rearrangedSubBlocks = new ArrayList<>();
        // With template blocks only, a lone block is returned as it is, and two or more are
        // wrapped together in one synthetic block.
        if (templateOnly) {
            if (subBlocks.size() == 1)
                return subBlocks;
            rearrangedSubBlocks.add(createPhpSyntheticBlock(subBlocks, settings, xmlFormattingPolicy));
            return rearrangedSubBlocks;
        }

        // Holds the PhpBlocks of the PHP region now open; null means no region is open.
        List<Block> currentRange = null;
        for (Block b : subBlocks) {
            if (b instanceof PhpBlock) {
                final ASTNode node = ((PhpBlock) b).getNode();
                // Both a plain opening tag and an echo opening tag start a new, empty range.
                if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG ||
                        node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
                    currentRange = new ArrayList<>();
                }
                if (currentRange != null) {
                    currentRange.add(b);
                    // The closing tag is added to the range before it is flushed, so it belongs to
                    // the synthetic block; the call returns true here because the range is
                    // non-null.
                    if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
                        if (addPhpSyntheticBlock(rearrangedSubBlocks, currentRange, settings, xmlFormattingPolicy)) {
                            currentRange = null;
                        }
                    }
                } else {
                    // PhpBlocks seen while no region is open, for example before the first opening
                    // tag, pass through unchanged.
                    rearrangedSubBlocks.add(b);
                }
            } else {
                // Any other block, such as markup, closes an open range first so output order is
                // kept; e.g. [open, php, xml, php2] becomes [synthetic(open, php), xml, php2].
                if (addPhpSyntheticBlock(rearrangedSubBlocks, currentRange, settings, xmlFormattingPolicy)) {
                    currentRange = null;
                }

                rearrangedSubBlocks.add(b);
            }
        }

        // Flushes a region still open at the end, such as a file whose PHP part has no closing
        // tag.
        addPhpSyntheticBlock(rearrangedSubBlocks, currentRange, settings, xmlFormattingPolicy);

        return rearrangedSubBlocks;
    }

    /**
     * Returns whether a block was added, so callers reset the range only then; a null range is a
     * no-op.
     */
    private static boolean addPhpSyntheticBlock(@NotNull List<Block> rearrangedSubBlocks, @Nullable List<Block> currentRange,
                                                @NotNull CodeStyleSettings settings,
                                                final @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
        if (currentRange != null) {
            final PhpSyntheticBlock syntheticBlock = createPhpSyntheticBlock(currentRange, settings, xmlFormattingPolicy);
            rearrangedSubBlocks.add(syntheticBlock);
            return true;
        }
        return false;
    }

    private static PhpSyntheticBlock createPhpSyntheticBlock(List<Block> currentRange, CodeStyleSettings settings,
                                                             final @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
        final PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(currentRange, settings, xmlFormattingPolicy);
        for (Block b : currentRange) {
            // Only members implementing BlockWithParent get the synthetic block as their parent;
            // other blocks are left as they are.
            if (b instanceof BlockWithParent) ((BlockWithParent) b).setParent(syntheticBlock);
        }
        return syntheticBlock;
    }

    @Override
    protected XmlBlock createXmlBlock(ASTNode node, @Nullable Wrap wrap, final @Nullable Alignment alignment,
                                      XmlFormattingPolicy xmlFormattingPolicy, @Nullable Indent indent, final @Nullable TextRange textRange) {
        // Markup nodes are formatted through the PHP-specific XML block.
        return new PhpXmlBlock(this, node, wrap, alignment, xmlFormattingPolicy, indent, textRange);
    }
}
