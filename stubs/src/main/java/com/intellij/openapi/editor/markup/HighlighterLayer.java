// Stand-in for the platform's HighlighterLayer: the layers highlighters are drawn in, higher over lower.
package com.intellij.openapi.editor.markup;

public final class HighlighterLayer {
  private HighlighterLayer() {
  }

  public static final int SELECTION = 6000;
}
