// Stand-in for the platform's XmlStringUtil: escapes text for XML and HTML.
package com.intellij.xml.util;

import com.intellij.openapi.util.text.StringUtil;

public final class XmlStringUtil {
  private XmlStringUtil() {
  }

  public static String escapeString(String text) {
    return escapeString(text, false);
  }

  /** The text with its markup characters escaped; with [escapeWhiteSpace], spaces and line breaks kept visible in HTML. */
  public static String escapeString(String text, boolean escapeWhiteSpace) {
    if (text == null) return null;
    String escaped = StringUtil.escapeXmlEntities(text);
    return escapeWhiteSpace ? escaped.replace(" ", "&nbsp;").replace("\n", "<br/>") : escaped;
  }
}
