// Stand-in for the platform's HighlighterColors: the colour keys of plain text and of characters a lexer cannot read.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public interface HighlighterColors {
  TextAttributesKey TEXT = createTextAttributesKey("TEXT");
  TextAttributesKey BAD_CHARACTER = createTextAttributesKey("BAD_CHARACTER");
}
