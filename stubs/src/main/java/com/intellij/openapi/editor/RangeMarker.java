// Stand-in for the platform's RangeMarker: a range of a document that moves with the edits made around it.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface RangeMarker extends Segment, UserDataHolder {
  Document getDocument();

  boolean isValid();

  void dispose();

  void setGreedyToLeft(boolean greedy);

  void setGreedyToRight(boolean greedy);

  default TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }
}
