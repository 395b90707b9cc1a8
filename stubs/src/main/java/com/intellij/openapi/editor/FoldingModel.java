// Stand-in for the platform's FoldingModel: the fold regions of an editor. A region that overlaps another without nesting is refused.
package com.intellij.openapi.editor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FoldingModel {
  private final Editor myEditor;
  private final List<FoldRegion> myRegions = new ArrayList<>();

  public FoldingModel(@NotNull Editor editor) {
    myEditor = editor;
  }

  @Nullable
  public FoldRegion addFoldRegion(int startOffset, int endOffset, @NotNull String placeholderText) {
    // This stub adds regions outside runBatchFoldingOperation too; the platform's folding model
    // refuses a region added outside a batch operation and returns null.
    if (startOffset >= endOffset || endOffset > myEditor.getDocument().getTextLength()) return null;
    for (FoldRegion region : myRegions) {
      boolean nested = region.getStartOffset() <= startOffset && endOffset <= region.getEndOffset() ||
                       startOffset <= region.getStartOffset() && region.getEndOffset() <= endOffset;
      boolean disjoint = endOffset <= region.getStartOffset() || region.getEndOffset() <= startOffset;
      if (region.getStartOffset() == startOffset && region.getEndOffset() == endOffset || !nested && !disjoint) return null;
    }
    FoldRegion region = new FoldRegion(startOffset, endOffset, placeholderText);
    myRegions.add(region);
    return region;
  }

  public void runBatchFoldingOperation(@NotNull Runnable operation) {
    operation.run();
  }
}
