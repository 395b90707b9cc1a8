// Stand-in for the platform's PresentationFactory: builds a hint's presentation from its text; the decorations (small
// font, rounded background, tooltip) keep the text they wrap, which is what the presentation shows.
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.Editor;

public class PresentationFactory {
  private final Editor myEditor;

  public PresentationFactory(Editor editor) {
    myEditor = editor;
  }

  public InlayPresentation smallText(String text) {
    return new Text(text);
  }

  public InlayPresentation roundWithBackground(InlayPresentation base) {
    return base;
  }

  /** The base presentation, showing the tooltip when hovered. */
  public InlayPresentation withTooltip(String tooltip, InlayPresentation base) {
    return new WithTooltip(tooltip, base);
  }

  private record Text(String text) implements InlayPresentation {
    @Override
    public String toString() {
      return text;
    }
  }

  private record WithTooltip(String tooltip, InlayPresentation base) implements InlayPresentation {
    @Override
    public String toString() {
      return base.toString();
    }
  }
}
