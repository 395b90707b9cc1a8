// Stand-in for the platform's SimpleColoredText: a text made of fragments, each with its own attributes.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

public class SimpleColoredText {
  private final List<String> myTexts = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  public SimpleColoredText() {
  }

  public SimpleColoredText(String fragment, SimpleTextAttributes attributes) {
    append(fragment, attributes);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    myTexts.add(fragment);
    myAttributes.add(attributes);
  }

  public List<String> getTexts() {
    return myTexts;
  }

  public List<SimpleTextAttributes> getAttributes() {
    return myAttributes;
  }

  /** The same fragments with the attributes' style added to each fragment's (or put in its place, with override); a
   *  fragment keeps its colour where the attributes have none. */
  public SimpleColoredText derive(SimpleTextAttributes attributes, boolean override) {
    SimpleColoredText derived = new SimpleColoredText();
    for (int i = 0; i < myTexts.size(); i++) {
      SimpleTextAttributes own = myAttributes.get(i);
      int style = override ? attributes.getStyle() : own.getStyle() | attributes.getStyle();
      derived.append(myTexts.get(i), new SimpleTextAttributes(style, attributes.getFgColor() != null ? attributes.getFgColor() : own.getFgColor()));
    }
    return derived;
  }

  /** The text of all fragments. */
  @Override
  public String toString() {
    return String.join("", myTexts);
  }
}
