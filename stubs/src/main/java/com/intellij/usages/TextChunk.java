// Stand-in for the platform's TextChunk: a piece of a usage's text with its attributes.
package com.intellij.usages;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.ui.SimpleTextAttributes;

public class TextChunk {
  public static final TextChunk[] EMPTY_ARRAY = new TextChunk[0];

  private final TextAttributes myAttributes;
  private final String myText;

  public TextChunk(TextAttributes attributes, String text) {
    myAttributes = attributes;
    myText = text;
  }

  public String getText() {
    return myText;
  }

  /** The chunk's attributes without their background colour. */
  public SimpleTextAttributes getSimpleAttributesIgnoreBackground() {
    TextAttributes attributes = myAttributes.clone();
    attributes.setBackgroundColor(null);
    return SimpleTextAttributes.fromTextAttributes(attributes);
  }

  @Override
  public String toString() {
    return myText;
  }
}
