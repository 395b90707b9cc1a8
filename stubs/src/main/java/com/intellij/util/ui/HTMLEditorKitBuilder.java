// Stand-in for the platform's HTMLEditorKitBuilder: an HTML editor kit that styles with the style sheet given.
package com.intellij.util.ui;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class HTMLEditorKitBuilder {
  private StyleSheet styleSheet;

  /** A plain HTML editor kit with the default styles. */
  public static HTMLEditorKit simple() {
    return new HTMLEditorKitBuilder().build();
  }

  public HTMLEditorKitBuilder withStyleSheet(StyleSheet styleSheet) {
    this.styleSheet = styleSheet;
    return this;
  }

  public HTMLEditorKit build() {
    StyleSheet styles = styleSheet;
    return new HTMLEditorKit() {
      @Override
      public StyleSheet getStyleSheet() {
        return styles != null ? styles : super.getStyleSheet();
      }
    };
  }
}
