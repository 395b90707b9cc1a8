// Stand-in for the JavaScript plug-in's language: the language of .js files, read here only as far as their module
// imports (import declarations and require calls) and string literals.
package com.intellij.lang.javascript;

import com.intellij.lang.Language;

public class JavascriptLanguage extends Language {
  public static final JavascriptLanguage INSTANCE = new JavascriptLanguage();

  protected JavascriptLanguage() {
    super("JavaScript", "text/javascript");
  }
}
