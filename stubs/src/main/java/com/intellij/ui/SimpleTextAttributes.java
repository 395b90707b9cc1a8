// Stand-in for the platform's SimpleTextAttributes: the style and colour of a piece of text.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;

  /** Marks an int that holds STYLE_ flags. */
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.SOURCE)
  public @interface StyleAttributeConstant {
  }

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

  private final int style;
  private final Color fgColor;
  private final Color bgColor;
  private final Color waveColor;

  public SimpleTextAttributes(int style, Color fgColor) {
    this(null, fgColor, null, style);
  }

  public SimpleTextAttributes(Color bgColor, Color fgColor, Color waveColor, int style) {
    this.style = style;
    this.fgColor = fgColor;
    this.bgColor = bgColor;
    this.waveColor = waveColor;
  }

  /** The text attributes' colours and font style. */
  public static SimpleTextAttributes fromTextAttributes(com.intellij.openapi.editor.markup.TextAttributes attributes) {
    return new SimpleTextAttributes(attributes.getBackgroundColor(), attributes.getForegroundColor(), attributes.getEffectColor(),
                                    attributes.getFontType());
  }

  public SimpleTextAttributes derive(int style, Color fgColor, Color bgColor, Color waveColor) {
    // Takes every value as given; the platform's keeps this one's colour for a null argument and
    // its style for -1.
    return new SimpleTextAttributes(bgColor, fgColor, waveColor, style);
  }

  public Color getBgColor() {
    return bgColor;
  }

  public Color getWaveColor() {
    return waveColor;
  }

  public int getStyle() {
    return style;
  }

  public Color getFgColor() {
    return fgColor;
  }

  /** The same style as editor text attributes. */
  public com.intellij.openapi.editor.markup.TextAttributes toTextAttributes() {
    return new com.intellij.openapi.editor.markup.TextAttributes(fgColor, bgColor, waveColor, style);
  }

  /** Text of something left out (grey italics). */
  public static final SimpleTextAttributes EXCLUDED_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, Color.GRAY);

  /** Text of an error (red). */
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);

  /** Text the IDE adds that is not in the code itself (grey). */
  public static final SimpleTextAttributes SYNTHETIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
}
