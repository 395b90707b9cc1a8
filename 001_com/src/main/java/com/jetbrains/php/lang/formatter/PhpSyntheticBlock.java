/*
 * Wraps a non-empty run of sibling PhpBlocks into one formatter block. Its range runs from the
 * first child's start to the last child's end, and its own indent is the first child's indent. The
 * constructor rewrites every child's indent, then builds spacing and alignment processors around
 * the first child's tree parent. Spacing queries go to the spacing processor, and the alignment
 * processor is handed out through ProcessorContainer. The block never reports a wrap, an alignment
 * or a parent.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups several sibling PHP blocks under one synthetic parent block.
 */
public class PhpSyntheticBlock implements Block, PhpAlignmentProcessor.ProcessorContainer {
    private final List<Block> myChildBlocks;
    private final TextRange myTextRange;
    private final Indent myIndent;
    private final PhpCodeStyleSettings myPhpSettings;

    private final PhpSpacingProcessor mySpacingProcessor;
    private final PhpAlignmentProcessor myAlignmentProcessor;

    protected PhpSyntheticBlock(List<Block> childBlocks,
                                CodeStyleSettings settings,
                                @NotNull
                                XmlFormattingPolicy xmlFormattingPolicy) {

        // Assertions only run with -ea; without them an empty list fails one line later at get(0)
        // with IndexOutOfBoundsException.
        assert !childBlocks.isEmpty() : "Attempt to create an empty PhpSyntheticBlock";

        myPhpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);

        myChildBlocks = childBlocks;
        final Block startBlock = myChildBlocks.get(0);
        final Block endBlock = myChildBlocks.get(myChildBlocks.size() - 1);

        // Any children in between are not looked at, so children spanning 10–20 and 30–45 give a
        // range of 10–45, gap included.
        myTextRange = new TextRange(
                startBlock.getTextRange().getStartOffset(),
                endBlock.getTextRange().getEndOffset()
        );

        // This must be read before processIndents runs, because that call overwrites the first
        // child's indent and the original would be lost.
        myIndent = startBlock.getIndent();

        // adjust indents
        processIndents(childBlocks);

        // The cast relies on every child being a PhpBlock, which processIndents asserts. Both
        // processors work against the first child's parent node, not against this synthetic block.
        ASTNode parentNode = ((PhpBlock) startBlock).getNode().getTreeParent();
        mySpacingProcessor = new PhpSpacingProcessor(
                parentNode,
                settings.getCommonSettings(PhpLanguage.INSTANCE),
                myPhpSettings,
                xmlFormattingPolicy
        );

        myAlignmentProcessor = new PhpAlignmentProcessor(
                this,
                parentNode,
                settings.getCommonSettings(PhpLanguage.INSTANCE),
                myPhpSettings
        );
    }

    private void processIndents(List<Block> childBlocks) {
        for (Block block : childBlocks) {
            // With assertions disabled, a block of another class is not reported here and fails
            // with ClassCastException on the cast below.
            assert block instanceof PhpBlock : "PhpSyntheticBlock must contain only PhpBlocks, found " + block.getClass();

            // Opening, echo-opening and closing tags and non-lazy group statements always sit at
            // zero indent. Every other child follows INDENT_CODE_IN_PHP_TAGS.
            if (PhpPsiUtil.isOfType(((PhpBlock) block).getNode(),
                                    PhpTokenTypes.PHP_OPENING_TAG,
                                    PhpTokenTypes.PHP_ECHO_OPENING_TAG,
                                    PhpTokenTypes.PHP_CLOSING_TAG,
                                    PhpElementTypes.NON_LAZY_GROUP_STATEMENT)) {
                // cancel indent for php tags and group statements
                ((PhpBlock) block).setIndent(Indent.getNoneIndent());
            }
            else {
                 ((PhpBlock) block).setIndent(myPhpSettings.INDENT_CODE_IN_PHP_TAGS
                                              ? Indent.getNormalIndent()
                                              : Indent.getNoneIndent());
            }
        }
    }

    @NotNull
    @Override
    public TextRange getTextRange() {
        return myTextRange;
    }

    @NotNull
    @Override
    public List<Block> getSubBlocks() {
        return myChildBlocks;
    }

    @Nullable
    @Override
    public Wrap getWrap() {
        return null;
    }

    @Nullable
    @Override
    public Indent getIndent() {
        return myIndent;
    }

    @Nullable
    @Override
    public Alignment getAlignment() {
        return null;
    }

    @Nullable
    @Override
    public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
        return mySpacingProcessor.getSpacing(child1, child2);
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(int newChildIndex) {
        // A child inserted at any index gets the same indent that processIndents gives ordinary
        // code children.
        return new ChildAttributes(myPhpSettings.INDENT_CODE_IN_PHP_TAGS
                                   ? Indent.getNormalIndent()
                                   : Indent.getNoneIndent(),
                                   null);
    }

    @Override
    public boolean isIncomplete() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public PhpAlignmentProcessor getAlignmentProcessor() {
        return myAlignmentProcessor;
    }

    @Override
    public BlockWithParent getParent() {
        return null;
    }

    /**
     * The parent is never stored, so getParent stays null whatever is passed here.
     */
    @Override
    public void setParent(BlockWithParent newParent) { }
}
