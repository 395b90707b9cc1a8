// Stand-in for the platform's JSON language (of its bundled JSON plug-in).
package com.intellij.json;

import com.intellij.lang.Language;

public class JsonLanguage extends Language {
  public static final JsonLanguage INSTANCE = new JsonLanguage();

  protected JsonLanguage() {
    super("JSON", "application/json");
  }
}
