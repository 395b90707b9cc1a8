// Stand-in for the platform's EditorHighlighter: colours an editor's text; the editor tells it the text to colour, and
// an iterator walks the coloured tokens from an offset on.
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
  void setText(CharSequence text);

  HighlighterIterator createIterator(int startOffset);

  /** Tells the highlighter the editor it colours. */
  default void setEditor(com.intellij.openapi.editor.Editor editor) {
  }
}
