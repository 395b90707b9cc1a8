// Stand-in for the platform's WebBrowserXmlService: whether a language is XML or one built on it (HTML, XHTML …).
package com.intellij.ide.browsers;

import com.intellij.lang.Language;

public final class WebBrowserXmlService {
  private static final WebBrowserXmlService INSTANCE = new WebBrowserXmlService();

  public static WebBrowserXmlService getInstance() {
    return INSTANCE;
  }

  public boolean isXmlLanguage(Language language) {
    return language.isKindOf("XML");
  }
}
