// Stand-in for the platform's RangeHighlighter: a highlighted range of an editor's document, moving with the edits.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface RangeHighlighter extends RangeMarker {
  TextAttributesKey getTextAttributesKey();
}
