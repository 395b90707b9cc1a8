// Stand-in for the platform's EditorColorsScheme: the attributes each colour key is painted with; a key with none set
// takes its default attributes or those of the key it falls back to.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorColorsScheme {
  private final Map<TextAttributesKey, TextAttributes> myAttributes = new ConcurrentHashMap<>();

  public TextAttributes getAttributes(TextAttributesKey key) {
    for (TextAttributesKey k = key; k != null; k = k.getFallbackAttributeKey()) {
      TextAttributes attributes = myAttributes.get(k);
      if (attributes == null) attributes = k.getDefaultAttributes();
      if (attributes != null) return attributes;
    }
    return new TextAttributes();
  }

  public void setAttributes(TextAttributesKey key, TextAttributes attributes) {
    myAttributes.put(key, attributes);
  }
}
