// Stand-in for the platform's HighlighterIterator: walks the coloured tokens of an editor highlighter.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.tree.IElementType;

public interface HighlighterIterator {
  TextAttributes getTextAttributes();

  TextAttributesKey[] getTextAttributesKeys();

  int getStart();

  int getEnd();

  IElementType getTokenType();

  void advance();

  void retreat();

  boolean atEnd();

  /** The document of the editor the highlighter colours. */
  com.intellij.openapi.editor.Document getDocument();
}
