// Stand-in for the platform's CustomCodeStyleSettings: a language's own code style options, kept in a set of settings.
package com.intellij.psi.codeStyle;

public abstract class CustomCodeStyleSettings {
  private final CodeStyleSettings myContainer;
  private final String myTagName;

  protected CustomCodeStyleSettings(String tagName, CodeStyleSettings container) {
    myTagName = tagName;
    myContainer = container;
  }

  public CodeStyleSettings getContainer() {
    return myContainer;
  }

  public String getTagName() {
    return myTagName;
  }
}
