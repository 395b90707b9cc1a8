// Stand-in for the platform's JDOM fork (org.jdom.Text): a piece of character data in an element.
package org.jdom;

public class Text extends Content {
  private String text;

  public Text(String text) {
    this.text = text == null ? "" : text;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text == null ? "" : text;
  }

  @Override
  public String getValue() {
    return text;
  }

  @Override
  public String toString() {
    return "[Text: " + text + "]";
  }
}
