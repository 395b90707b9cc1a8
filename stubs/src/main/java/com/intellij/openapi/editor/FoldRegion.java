// Stand-in for the platform's FoldRegion: a folded range of an editor's text shown as a placeholder.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class FoldRegion {
  /**
   * Unlike the platform's fold region, whose offsets move with edits because it is a range marker,
   * these offsets stay fixed.
   */
  private final int myStartOffset;
  private final int myEndOffset;
  private final String myPlaceholderText;
  private boolean myExpanded = true;

  public FoldRegion(int startOffset, int endOffset, @NotNull String placeholderText) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    myPlaceholderText = placeholderText;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  @NotNull
  public String getPlaceholderText() {
    return myPlaceholderText;
  }

  public boolean isExpanded() {
    return myExpanded;
  }

  public void setExpanded(boolean expanded) {
    myExpanded = expanded;
  }
}
