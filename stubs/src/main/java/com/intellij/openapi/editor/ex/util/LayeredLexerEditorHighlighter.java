// Stand-in for the platform's LayeredLexerEditorHighlighter: a lexer highlighter whose tokens of some types are lexed
// and coloured again by the syntax highlighter of a layer (e.g. the HTML around a template language's code).
package com.intellij.openapi.editor.ex.util;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each token of a registered type is re-lexed alone. The platform's LayeredLexerEditorHighlighter
 * joins that type's tokens with the token separator and lexes them as one text; this stub never
 * reads the separator.
 */
public class LayeredLexerEditorHighlighter extends LexerEditorHighlighter {
  private final Map<IElementType, LayerDescriptor> myLayers = new HashMap<>();

  public LayeredLexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    super(highlighter, scheme);
  }

  public void registerLayer(IElementType tokenType, LayerDescriptor layer) {
    myLayers.put(tokenType, layer);
  }

  public void unregisterLayer(IElementType tokenType) {
    myLayers.remove(tokenType);
  }

  @Override
  protected void addSegments(List<Segment> segments, IElementType type, int start, int end) {
    LayerDescriptor layer = myLayers.get(type);
    if (layer == null || layer.getLayerHighlighter() == null) {
      super.addSegments(segments, type, start, end);
      return;
    }
    SyntaxHighlighter highlighter = layer.getLayerHighlighter();
    Lexer lexer = highlighter.getHighlightingLexer();
    lexer.start(getText(), start, end, 0);
    while (lexer.getTokenType() != null) {
      TextAttributesKey[] keys = highlighter.getTokenHighlights(lexer.getTokenType());
      if (layer.getBackgroundKey() != null) keys = SyntaxHighlighterBase.pack(new TextAttributesKey[]{layer.getBackgroundKey()}, keys);
      segments.add(new Segment(lexer.getTokenStart(), lexer.getTokenEnd(), lexer.getTokenType(), keys));
      lexer.advance();
    }
  }
}
