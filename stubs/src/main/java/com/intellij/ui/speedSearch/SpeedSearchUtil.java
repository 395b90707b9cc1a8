// Stand-in for the platform's SpeedSearchUtil: marks (in bold) the first part of a rendered cell's text that matches
// the speed search query typed in the component (see TreeUIHelper).
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;

import javax.swing.JComponent;

public final class SpeedSearchUtil {
  /** The client property of the component that holds its speed search query. */
  public static final String QUERY_PROPERTY = "SpeedSearch.query";

  private SpeedSearchUtil() {
  }

  /** The component's speed search query; empty when nothing was typed. */
  public static String getQuery(JComponent component) {
    Object query = component.getClientProperty(QUERY_PROPERTY);
    return query instanceof String text ? text : "";
  }

  public static void applySpeedSearchHighlighting(JComponent speedSearchEnabledComponent, SimpleColoredComponent coloredComponent,
                                                  boolean mainTextOnly, boolean selected) {
    String query = getQuery(speedSearchEnabledComponent).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    String html = coloredComponent.getText();
    if (query.isEmpty() || html == null) return;
    boolean inTag = false;
    for (int i = 0; i < html.length(); i++) {
      char c = html.charAt(i);
      if (c == '<') inTag = true;
      if (!inTag && html.regionMatches(true, i, query, 0, query.length())
          && html.indexOf('<', i) >= i + query.length()) {
        coloredComponent.setText(html.substring(0, i) + "<b>" + html.substring(i, i + query.length()) + "</b>" +
                                 html.substring(i + query.length()));
        return;
      }
      if (c == '>') inTag = false;
    }
  }
}
