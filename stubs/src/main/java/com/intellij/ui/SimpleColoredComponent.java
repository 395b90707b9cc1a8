// Stand-in for the platform's SimpleColoredComponent: a label made of text fragments, each with its own attributes
// (shown as HTML: bold, italic and colour), and an icon.
package com.intellij.ui;

import javax.swing.JLabel;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class SimpleColoredComponent extends JLabel implements ColoredTextContainer {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  public final void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public final void append(String fragment, SimpleTextAttributes attributes) {
    myFragments.add(fragment == null ? "" : fragment);
    myAttributes.add(attributes);
    super.setText(toHtml());
  }

  public void clear() {
    myFragments.clear();
    myAttributes.clear();
    super.setText("");
    setIcon(null);
  }

  /** The plain text of the fragments. */
  public String getCharSequence() {
    return String.join("", myFragments);
  }

  /**
   * Fragments show through the label's HTML, so only bold, italic and foreground colour appear,
   * while the platform component paints fragments itself and shows more of the attributes.
   */
  private String toHtml() {
    StringBuilder sb = new StringBuilder("<html>");
    for (int i = 0; i < myFragments.size(); i++) {
      SimpleTextAttributes attributes = myAttributes.get(i);
      String text = myFragments.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      int style = attributes == null ? SimpleTextAttributes.STYLE_PLAIN : attributes.getStyle();
      Color color = attributes == null ? null : attributes.getFgColor();
      if ((style & SimpleTextAttributes.STYLE_BOLD) != 0) text = "<b>" + text + "</b>";
      if ((style & SimpleTextAttributes.STYLE_ITALIC) != 0) text = "<i>" + text + "</i>";
      if (color != null) text = String.format("<font color=\"#%06x\">%s</font>", color.getRGB() & 0xFFFFFF, text);
      sb.append(text);
    }
    return sb.append("</html>").toString();
  }
}
