// Stand-in for the platform's StyleSheetUtil: style sheets for HTML views, from Swing's default rules or CSS text.
package com.intellij.util.ui;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class StyleSheetUtil {
  private StyleSheetUtil() {
  }

  /** A new style sheet that builds on Swing's default HTML rules. */
  public static StyleSheet getDefaultStyleSheet() {
    StyleSheet styles = new StyleSheet();
    styles.addStyleSheet(new HTMLEditorKit().getStyleSheet());
    return styles;
  }

  public static StyleSheet loadStyleSheet(String css) {
    StyleSheet styles = new StyleSheet();
    styles.addRule(css);
    return styles;
  }
}
