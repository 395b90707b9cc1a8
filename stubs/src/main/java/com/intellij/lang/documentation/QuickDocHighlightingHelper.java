// Stand-in for the platform's QuickDocHighlightingHelper: writes documentation HTML fragments in the colours the
// global colour scheme gives a key, and wraps code in <code> tags.
package com.intellij.lang.documentation;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;

public final class QuickDocHighlightingHelper {
  private QuickDocHighlightingHelper() {
  }

  public static StringBuilder appendStyledFragment(StringBuilder builder, String text, TextAttributesKey key) {
    return appendStyled(builder, text, key, false);
  }

  public static StringBuilder appendStyledSignatureFragment(StringBuilder builder, String text, TextAttributesKey key) {
    return appendStyled(builder, text, key, false);
  }

  public static StringBuilder appendStyledLinkFragment(StringBuilder builder, String text, TextAttributesKey key) {
    return appendStyled(builder, text, key, true);
  }

  public static String wrapWithInlineCodeTag(String text) {
    return "<code>" + text + "</code>";
  }

  /** Wraps the builder's own text in a <code> tag and returns it. */
  public static StringBuilder wrapWithInlineCodeTag(StringBuilder builder) {
    return builder.insert(0, "<code>").append("</code>");
  }

  /** The code as inline documentation code, its markup characters escaped (no syntax colouring here). */
  public static String getStyledInlineCode(com.intellij.openapi.project.Project project, com.intellij.lang.Language language, String code) {
    return wrapWithInlineCodeTag(com.intellij.openapi.util.text.StringUtil.escapeXmlEntities(code));
  }

  public static StringBuilder appendWrappedWithInlineCodeTag(StringBuilder builder, CharSequence code) {
    return builder.append("<code>").append(code).append("</code>");
  }

  private static StringBuilder appendStyled(StringBuilder builder, String text, TextAttributesKey key, boolean link) {
    TextAttributes attributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(key);
    Color color = attributes.getForegroundColor();
    StringBuilder style = new StringBuilder();
    if (color != null) style.append(String.format("color:#%06x;", color.getRGB() & 0xFFFFFF));
    if ((attributes.getFontType() & 1) != 0) style.append("font-weight:bold;");
    if ((attributes.getFontType() & 2) != 0) style.append("font-style:italic;");
    if (link) style.append("text-decoration:underline;");
    if (style.isEmpty()) return builder.append(text);
    return builder.append("<span style=\"").append(style).append("\">").append(text).append("</span>");
  }
}
