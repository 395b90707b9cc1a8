/*
 * Highlights the sample text on the PHP color settings page. A fixed map from token start offsets
 * to element types overrides the types the PHP lexer reports, and ATTRIBUTE_MAP overrides the
 * usual attribute keys for those types. A token whose offset or type is not in these maps gets
 * ordinary PHP highlighting.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpColorPageHighlighter extends PhpFileSyntaxHighlighter implements BasicPhpColorPageHighlighter {

    public PhpColorPageHighlighter(@NotNull final Map<Integer, IElementType> typeMap) {
        super(new ColorPageLexer(typeMap));
    }

    @Override
    public TextAttributesKey @NotNull [] getTokenHighlights(final IElementType tokenType) {
        if (ATTRIBUTE_MAP.containsKey(tokenType)) {
            return ATTRIBUTE_MAP.get(tokenType);
        }
        return super.getTokenHighlights(tokenType);
    }

    private static final class ColorPageLexer extends PhpHighlightingLexer {
        private final Map<Integer, IElementType> myTypeMap;

        private ColorPageLexer(Map<Integer, IElementType> typeMap) {
            myTypeMap = typeMap;
        }

        @Override
        public IElementType getTokenType() {
            int tokenOffset = getTokenStart();

            // Lookup is by the exact start offset of each token, so map keys must line up with
            // token starts in the sample text; a shifted offset silently falls back to the lexed
            // type.
            if (myTypeMap.containsKey(tokenOffset)) {
                return myTypeMap.get(tokenOffset);
            }

            return super.getTokenType();
        }
    }
}
