// Stand-in for the platform's ListSeparator: a titled line above an item of a list popup.
package com.intellij.openapi.ui.popup;

public class ListSeparator {
  private final String myText;

  public ListSeparator() {
    this("");
  }

  public ListSeparator(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }
}
