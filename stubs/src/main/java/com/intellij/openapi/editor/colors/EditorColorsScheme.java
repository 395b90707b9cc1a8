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

  /** The editor font in the style of the type. */
  public java.awt.Font getFont(EditorFontType type) {
    int style = switch (type) {
      case PLAIN -> java.awt.Font.PLAIN;
      case BOLD -> java.awt.Font.BOLD;
      case ITALIC -> java.awt.Font.ITALIC;
      case BOLD_ITALIC -> java.awt.Font.BOLD | java.awt.Font.ITALIC;
    };
    return EditorFontType.getGlobalPlainFont().deriveFont(style);
  }

  /** The colour of the key: the scheme sets none of its own, so the key's default. */
  public java.awt.Color getColor(ColorKey key) {
    return key.getDefaultColor();
  }

  public void setAttributes(TextAttributesKey key, TextAttributes attributes) {
    myAttributes.put(key, attributes);
  }
}
