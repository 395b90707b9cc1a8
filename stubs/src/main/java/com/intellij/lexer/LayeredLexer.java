// Stand-in for the platform's LayeredLexer: a lexer whose tokens of some types are lexed again by other lexers
// (layers). A plain layer re-lexes one base token; a self-stopping layer starts at a base token and goes on over the
// text until it passes one of its stop tokens, and the base lexer resumes there.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LayeredLexer extends DelegateLexer {
  /** While it is on, the layered lexers made take no layers: they give their base lexer's tokens alone. */
  public static final ThreadLocal<Boolean> ourDisableLayersFlag = ThreadLocal.withInitial(() -> Boolean.FALSE);

  private final Map<IElementType, Lexer> myStartTokenToLayer = new HashMap<>();
  private final Map<Lexer, Set<IElementType>> myStopTokens = new HashMap<>();

  private CharSequence myBuffer;
  private int myBufferEnd;
  private Lexer myCurrentLayer;
  private int myBaseState;

  public LayeredLexer(Lexer baseLexer) {
    super(baseLexer);
  }

  public void registerLayer(Lexer lexer, IElementType... startTokens) {
    if (ourDisableLayersFlag.get()) return;
    for (IElementType type : startTokens) myStartTokenToLayer.put(type, lexer);
  }

  public void registerSelfStoppingLayer(Lexer lexer, IElementType[] startTokens, IElementType[] stopTokens) {
    registerLayer(lexer, startTokens);
    myStopTokens.put(lexer, new HashSet<>(java.util.List.of(stopTokens)));
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    myCurrentLayer = null;
    super.start(buffer, startOffset, endOffset, initialState);
    activateLayerIfNecessary();
  }

  private void activateLayerIfNecessary() {
    IElementType type = myDelegate.getTokenType();
    if (type == null) return;
    Lexer layer = myStartTokenToLayer.get(type);
    if (layer == null) return;
    myBaseState = myDelegate.getState();
    int end = myStopTokens.containsKey(layer) ? myBufferEnd : myDelegate.getTokenEnd();
    layer.start(myBuffer, myDelegate.getTokenStart(), end, 0);
    if (layer.getTokenType() != null) myCurrentLayer = layer;
  }

  @Override
  public int getState() {
    return myCurrentLayer != null ? myBaseState : myDelegate.getState();
  }

  @Override
  public IElementType getTokenType() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenType() : myDelegate.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenStart() : myDelegate.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenEnd() : myDelegate.getTokenEnd();
  }

  @Override
  public void advance() {
    if (myCurrentLayer == null) {
      myDelegate.advance();
      activateLayerIfNecessary();
      return;
    }
    Lexer layer = myCurrentLayer;
    IElementType passed = layer.getTokenType();
    int passedEnd = layer.getTokenEnd();
    layer.advance();
    Set<IElementType> stopTokens = myStopTokens.get(layer);
    if (stopTokens != null) {
      if (stopTokens.contains(passed) || layer.getTokenType() == null) {
        // the base lexer resumes right after the layer's text, in the state it had where the layer began
        myCurrentLayer = null;
        myDelegate.start(myBuffer, passedEnd, myBufferEnd, myBaseState);
        activateLayerIfNecessary();
      }
    }
    else if (layer.getTokenType() == null) {
      myCurrentLayer = null;
      myDelegate.advance();
      activateLayerIfNecessary();
    }
  }
}
