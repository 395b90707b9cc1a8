// Stand-in for IntelliLang's InjectionPlace: one place of a configured injection, the text of its element pattern.
package org.intellij.plugins.intelliLang.inject.config;

public final class InjectionPlace {
  private final String myText;

  public InjectionPlace(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }
}
