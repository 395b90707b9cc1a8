// Stand-in for the platform's StatusText: the text a component shows while it is empty.
package com.intellij.util.ui;

public class StatusText {
  private String text = "";

  public StatusText setText(String text) {
    // Only keeps the text; nothing here paints it, unlike the platform's StatusText, which draws
    // it on its owner while that is empty.
    this.text = text;
    return this;
  }
}
