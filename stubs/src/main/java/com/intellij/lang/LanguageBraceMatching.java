// Stand-in for the platform's LanguageBraceMatching: the paired brace matchers registered for each language.
package com.intellij.lang;

public final class LanguageBraceMatching extends LanguageExtension<PairedBraceMatcher> {
  public static final LanguageBraceMatching INSTANCE = new LanguageBraceMatching();

  private LanguageBraceMatching() {
    super("com.intellij.lang.braceMatcher");
  }
}
