// Stand-in for the platform's RangeHighlighter: a highlighted range of an editor's document, moving with the edits.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface RangeHighlighter extends RangeMarker {
  TextAttributesKey getTextAttributesKey();

  /** The attributes the highlighter is painted with in the scheme. */
  TextAttributes getTextAttributes(com.intellij.openapi.editor.colors.EditorColorsScheme scheme);
}
