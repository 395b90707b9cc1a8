/*
 * Supplies editor syntax highlighting for Smarty files in two layers. The base layer lexes with
 * the Smarty lexer and maps Smarty token types to text attribute keys. Tokens of type
 * TEMPLATE_HTML_TEXT are highlighted again by the highlighter of the file's template data
 * language. That falls back to plain text when there is no project or file, or when the language
 * has no associated file type.
 */
package com.jetbrains.smarty;

import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayerDescriptor;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyHighlighter extends LayeredLexerEditorHighlighter {
    public SmartyHighlighter(@Nullable final Project project, @Nullable final VirtualFile virtualFile, @NotNull final EditorColorsScheme colors) {
        super((new SmartyFileHighlighter(project)), colors);
        // The data-language mapping needs both a project and a file; without either, the layer
        // falls back to plain text.
        final FileType type = project == null || virtualFile == null ? null :
                SmartyFileViewProvider.getTemplateDataLanguage(virtualFile, project).getAssociatedFileType();
        final FileType fileType = type == null ? FileTypes.PLAIN_TEXT : type;
        // Text of this element type is handed to the data-language highlighter instead of the
        // Smarty keys.
        registerLayer(SmartyElementTypes.TEMPLATE_HTML_TEXT,
                new LayerDescriptor(SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, virtualFile), ""));
    }

    public static class SmartyFileHighlighter extends SyntaxHighlighterBase {

        /**
         * Filled once in the static block and then only read; all instances share it.
         */
        private static final Map<IElementType, TextAttributesKey> attributeKeys = new HashMap<IElementType, TextAttributesKey>();
        private static final Map<IElementType, TextAttributesKey> otherAttributeKeys = new HashMap<IElementType, TextAttributesKey>();
        static {
            fillMap(attributeKeys, SmartyTokenTypes.KEYWORDS, SmartyHighlighterData.KEYWORD);
            fillMap(attributeKeys, SmartyTokenTypes.OPERATORS, SmartyHighlighterData.OPERATION_SIGN);

            fillMap(attributeKeys, SmartyTokenTypes.STRING_LITERALS, SmartyHighlighterData.STRING);

            fillMap(attributeKeys, SmartyTokenTypes.PARENTHS, SmartyHighlighterData.BRACKETS);
            attributeKeys.put(SmartyTokenTypes.COMMENT, SmartyHighlighterData.COMMENT);
            attributeKeys.put(SmartyTokenTypes.NUMERIC_LITERAL, SmartyHighlighterData.NUMBER);
            attributeKeys.put(SmartyTokenTypes.BAD_CHARACTER, SmartyHighlighterData.BAD_CHARACTER);
            attributeKeys.put(SmartyTokenTypes.IDENTIFIER, SmartyHighlighterData.IDENTIFIER);
        }
        /**
         * Stays null when the no-argument constructor is used.
         */
        private Project myProject = null;

        public SmartyFileHighlighter(final Project project) {
            this.myProject = project;
        }

        public SmartyFileHighlighter() {
        }

        @Override
        @NotNull
        public Lexer getHighlightingLexer() {
            // A new layered lexer is built on each call; without a project, null is passed to
            // SmartyLexer.createLexer.
            if (myProject != null) {
                return new LayeredLexer(SmartyLexer.createLexer(myProject));
            }

            return new LayeredLexer(SmartyLexer.createLexer(null));
        }

        @Override
        public TextAttributesKey @NotNull [] getTokenHighlights(final IElementType tokenType) {
            // SMARTY_TEMPLATE is always the first key; token types with no entry in the map get
            // only that key.
            return pack(SmartyHighlighterData.SMARTY_TEMPLATE, attributeKeys.get(tokenType));
        }
    }
}
