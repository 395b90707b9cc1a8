// Stand-in for the platform's TextAttributes: the colours and font style text is painted with.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes implements Cloneable {
  private Color myForegroundColor;
  private Color myBackgroundColor;
  private Color myEffectColor;
  private int myFontType;
  private EffectType myEffectType;

  public TextAttributes() {
  }

  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, int fontType) {
    myForegroundColor = foregroundColor;
    myBackgroundColor = backgroundColor;
    myEffectColor = effectColor;
    myFontType = fontType;
  }

  /** The attributes of [above] painted over [under]: each colour [above] sets wins. */
  public static TextAttributes merge(TextAttributes under, TextAttributes above) {
    if (under == null) return above;
    if (above == null) return under;
    TextAttributes result = under.clone();
    if (above.myForegroundColor != null) result.myForegroundColor = above.myForegroundColor;
    if (above.myBackgroundColor != null) result.myBackgroundColor = above.myBackgroundColor;
    if (above.myEffectColor != null) result.myEffectColor = above.myEffectColor;
    result.myFontType |= above.myFontType;
    return result;
  }

  public Color getForegroundColor() {
    return myForegroundColor;
  }

  public void setForegroundColor(Color color) {
    myForegroundColor = color;
  }

  public Color getBackgroundColor() {
    return myBackgroundColor;
  }

  public void setBackgroundColor(Color color) {
    myBackgroundColor = color;
  }

  public Color getEffectColor() {
    return myEffectColor;
  }

  public void setEffectColor(Color color) {
    myEffectColor = color;
  }

  public int getFontType() {
    return myFontType;
  }

  public void setFontType(int fontType) {
    myFontType = fontType;
  }

  @Override
  public TextAttributes clone() {
    // Unlike the platform's clone, which copies every attribute, this copy leaves out the effect
    // type, so merge's result also drops the effect type of under.
    return new TextAttributes(myForegroundColor, myBackgroundColor, myEffectColor, myFontType);
  }

  public EffectType getEffectType() {
    return myEffectType;
  }

  public void setEffectType(EffectType effectType) {
    myEffectType = effectType;
  }
}
