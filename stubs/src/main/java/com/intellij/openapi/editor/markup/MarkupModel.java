// Stand-in for the platform's MarkupModel: the highlighters an editor shows over its document.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;

public class MarkupModel {
  private final Document myDocument;
  private final List<RangeHighlighter> myHighlighters = new ArrayList<>();

  public MarkupModel(Document document) {
    myDocument = document;
  }

  /**
   * Both overloads ignore the layer and the target area, so highlighters are neither ordered by
   * layer nor widened to whole lines as on the platform.
   */
  public RangeHighlighter addRangeHighlighter(TextAttributesKey key, int startOffset, int endOffset, int layer, HighlighterTargetArea area) {
    RangeHighlighter highlighter = new Highlighter(myDocument.createRangeMarker(startOffset, endOffset), key, null);
    myHighlighters.add(highlighter);
    return highlighter;
  }

  /** A highlighter painted with the attributes themselves (no key). */
  public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes, HighlighterTargetArea area) {
    RangeHighlighter highlighter = new Highlighter(myDocument.createRangeMarker(startOffset, endOffset), null, attributes);
    myHighlighters.add(highlighter);
    return highlighter;
  }

  public void removeHighlighter(RangeHighlighter highlighter) {
    myHighlighters.remove(highlighter);
    highlighter.dispose();
  }

  public RangeHighlighter[] getAllHighlighters() {
    myHighlighters.removeIf(highlighter -> !highlighter.isValid());
    return myHighlighters.toArray(new RangeHighlighter[0]);
  }

  private record Highlighter(RangeMarker marker, TextAttributesKey key, TextAttributes attributes) implements RangeHighlighter {
    @Override
    public TextAttributes getTextAttributes(com.intellij.openapi.editor.colors.EditorColorsScheme scheme) {
      return attributes != null ? attributes : key != null ? scheme.getAttributes(key) : null;
    }

    @Override
    public TextAttributesKey getTextAttributesKey() {
      return key;
    }

    @Override
    public Document getDocument() {
      return marker.getDocument();
    }

    @Override
    public boolean isValid() {
      return marker.isValid();
    }

    @Override
    public void dispose() {
      marker.dispose();
    }

    @Override
    public void setGreedyToLeft(boolean greedy) {
      marker.setGreedyToLeft(greedy);
    }

    @Override
    public void setGreedyToRight(boolean greedy) {
      marker.setGreedyToRight(greedy);
    }

    @Override
    public int getStartOffset() {
      return marker.getStartOffset();
    }

    @Override
    public int getEndOffset() {
      return marker.getEndOffset();
    }

    @Override
    public <T> T getUserData(Key<T> key) {
      return marker.getUserData(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
      marker.putUserData(key, value);
    }
  }
}
