// Stand-in for the platform's LayerDescriptor: the syntax highlighter that colours the tokens of one type of a
// layered editor highlighter again, with the separator put between those tokens and an optional background key.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public class LayerDescriptor {
  private final SyntaxHighlighter myLayerHighlighter;
  private final String myTokenSeparator;
  private final TextAttributesKey myBackground;

  public LayerDescriptor(SyntaxHighlighter layerHighlighter, String tokenSeparator, TextAttributesKey background) {
    myLayerHighlighter = layerHighlighter;
    myTokenSeparator = tokenSeparator;
    myBackground = background;
  }

  public LayerDescriptor(SyntaxHighlighter layerHighlighter, String tokenSeparator) {
    this(layerHighlighter, tokenSeparator, null);
  }

  public SyntaxHighlighter getLayerHighlighter() {
    return myLayerHighlighter;
  }

  public String getTokenSeparator() {
    return myTokenSeparator;
  }

  public TextAttributesKey getBackgroundKey() {
    return myBackground;
  }
}
