// Stand-in for the platform's SyntaxHighlighterBase: a syntax highlighter with helpers to build its key arrays.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
  protected static final TextAttributesKey[] EMPTY = new TextAttributesKey[0];
  protected static final TextAttributesKey[] EMPTY_KEYS = EMPTY;

  /** The keys that are not null, in order. */
  public static TextAttributesKey[] pack(TextAttributesKey... keys) {
    List<TextAttributesKey> result = new ArrayList<>();
    if (keys != null) {
      for (TextAttributesKey key : keys) if (key != null) result.add(key);
    }
    return result.toArray(EMPTY);
  }

  public static TextAttributesKey[] pack(TextAttributesKey[] base, TextAttributesKey key) {
    List<TextAttributesKey> result = new ArrayList<>(List.of(pack(base)));
    if (key != null) result.add(key);
    return result.toArray(EMPTY);
  }

  public static TextAttributesKey[] pack(TextAttributesKey[] base, TextAttributesKey[] keys) {
    List<TextAttributesKey> result = new ArrayList<>(List.of(pack(base)));
    result.addAll(List.of(pack(keys)));
    return result.toArray(EMPTY);
  }

  public static void fillMap(Map<IElementType, TextAttributesKey> map, TokenSet keys, TextAttributesKey value) {
    for (IElementType type : keys.getTypes()) map.put(type, value);
  }

  public static void fillMap(Map<IElementType, TextAttributesKey> map, TextAttributesKey value, IElementType... types) {
    for (IElementType type : types) map.put(type, value);
  }
}
