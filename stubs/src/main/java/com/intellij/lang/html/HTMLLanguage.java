// Stand-in for the platform's HTMLLanguage: the HTML language, a kind of XML (the host has no HTML support of its own).
package com.intellij.lang.html;

import com.intellij.lang.xml.XMLLanguage;

public final class HTMLLanguage extends XMLLanguage {
  public static final HTMLLanguage INSTANCE = new HTMLLanguage();

  private HTMLLanguage() {
    super(XMLLanguage.INSTANCE, "HTML", "text/html");
  }
}
