/*
 * Wires the Smarty language into the platform's parsing pipeline. The lexer and the tag parser are
 * created per project, the token sets tell the platform which tokens are whitespace, comments and
 * string literals, and the file node type roots each tree. After parsing, each composite node is
 * turned into a PSI element by its own element type, and the file itself becomes a SmartyFile.
 */
package com.jetbrains.smarty;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.parser.SmartyTagsParser;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementType;

import org.jetbrains.annotations.NotNull;

public final class SmartyParserDefinition implements ParserDefinition {
    @Override
    public @NotNull Lexer createLexer(final Project project) {
        return SmartyLexer.createLexer(project);
    }

    @Override
    @NotNull
    public PsiParser createParser(final Project project) {
        // A new parser is built on every call, so it carries no state across parses.
        return new SmartyTagsParser(project);
    }

    @NotNull
    public IFileElementType getFileNodeType() {
        return SmartyElementTypes.SMARTY_FILE;
    }

    @NotNull
    public TokenSet getWhitespaceTokens() {
        // These sets decide which tokens the platform skips as whitespace or treats as comments,
        // for example when the parser steps over tokens.
        return SmartyTokenTypes.WHITESPACES;
    }

    @Override
    @NotNull
    public TokenSet getCommentTokens() {
        return SmartyTokenTypes.COMMENTS;
    }

    @Override
    @NotNull
    public TokenSet getStringLiteralElements() {
        return SmartyTokenTypes.STRING_LITERALS;
    }

    @NotNull
    @Override
    public PsiElement createElement(final ASTNode node) {
        final IElementType type = node.getElementType();
        // Each composite node type knows how to build its own PSI element, so adding a node type
        // means making it a SmartyCompositeElementType.
        if (type instanceof SmartyCompositeElementType) {
            return ((SmartyCompositeElementType)type).createPsiElement(node);
        }
        else {
            // Any node type that is not a Smarty composite type fails loudly here rather than
            // getting a generic element.
            throw new AssertionError("Unknown type: " + type);
        }
    }

    @Override
    public @NotNull PsiFile createFile(final @NotNull FileViewProvider viewProvider) {
        return new SmartyFile(viewProvider);
    }

    /**
     * Allows whitespace to be present or absent between any pair of tokens, so no token pair is
     * treated as needing a separator.
     */
    public @NotNull SpaceRequirements spaceExistenceTypeBetweenTokens(final ASTNode left, final ASTNode right) {
        return SpaceRequirements.MAY;
    }

    @Override
    public String toString() {
        return "SmartyParserDefinition";
    }
}
