// Stand-in for the platform's LexerEditorHighlighter: colours a text by the tokens its syntax highlighter's lexer
// finds, each with the colour keys the highlighter gives its type, painted as the colour scheme says. The lexer is made
// once, with the highlighter (settings its lexer reads when it is made, such as disabled layers, hold for it).
package com.intellij.openapi.editor.ex.util;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

public class LexerEditorHighlighter implements EditorHighlighter {
  /** One coloured token. */
  protected record Segment(int start, int end, IElementType type, TextAttributesKey[] keys) {
  }

  private final SyntaxHighlighter myHighlighter;
  private final Lexer myLexer;
  private EditorColorsScheme myScheme;
  private CharSequence myText = "";
  private com.intellij.openapi.editor.Document myDocument;
  private final List<Segment> mySegments = new ArrayList<>();

  public LexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    myHighlighter = highlighter;
    myLexer = highlighter.getHighlightingLexer();
    myScheme = scheme;
  }

  public SyntaxHighlighter getSyntaxHighlighter() {
    return myHighlighter;
  }

  public void setColorScheme(EditorColorsScheme scheme) {
    myScheme = scheme;
  }

  public CharSequence getText() {
    return myText;
  }

  /**
   * This re-lexes the whole text from offset 0 and lexer state 0 on every call. The stub does not
   * listen to the document itself, unlike the platform's LexerEditorHighlighter, which is a
   * document listener that re-lexes only around each change.
   */
  @Override
  public void setText(CharSequence text) {
    myText = text;
    mySegments.clear();
    myLexer.start(text, 0, text.length(), 0);
    while (myLexer.getTokenType() != null) {
      addSegments(mySegments, myLexer.getTokenType(), myLexer.getTokenStart(), myLexer.getTokenEnd());
      myLexer.advance();
    }
  }

  /** Adds the coloured segments of one token of the highlighting lexer. */
  protected void addSegments(List<Segment> segments, IElementType type, int start, int end) {
    segments.add(new Segment(start, end, type, myHighlighter.getTokenHighlights(type)));
  }

  @Override
  public void setEditor(com.intellij.openapi.editor.Editor editor) {
    myDocument = editor.getDocument();
  }

  @Override
  public HighlighterIterator createIterator(int startOffset) {
    int index = 0;
    while (index < mySegments.size() && mySegments.get(index).end() <= startOffset) index++;
    return new SegmentIterator(index);
  }

  private final class SegmentIterator implements HighlighterIterator {
    private int myIndex;

    private SegmentIterator(int index) {
      myIndex = index;
    }

    private Segment segment() {
      return mySegments.get(myIndex);
    }

    @Override
    public TextAttributes getTextAttributes() {
      TextAttributes result = new TextAttributes();
      if (myScheme == null) return result;
      for (TextAttributesKey key : segment().keys()) result = TextAttributes.merge(result, myScheme.getAttributes(key));
      return result;
    }

    @Override
    public TextAttributesKey[] getTextAttributesKeys() {
      return segment().keys();
    }

    @Override
    public int getStart() {
      return segment().start();
    }

    @Override
    public int getEnd() {
      return segment().end();
    }

    @Override
    public IElementType getTokenType() {
      return segment().type();
    }

    @Override
    public void advance() {
      myIndex++;
    }

    @Override
    public void retreat() {
      myIndex--;
    }

    @Override
    public boolean atEnd() {
      return myIndex < 0 || myIndex >= mySegments.size();
    }

    @Override
    public com.intellij.openapi.editor.Document getDocument() {
      return myDocument;
    }
  }
}
