// Stand-in for IntelliLang's BaseInjection: an injection of a language (by its id) that a support found or configured.
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.lang.Language;

public class BaseInjection {
  private final String myInjectedLanguageId;

  public BaseInjection(String injectedLanguageId) {
    myInjectedLanguageId = injectedLanguageId;
  }

  /** The language injected, null when no language of that id is registered. */
  public Language getInjectedLanguage() {
    return Language.findLanguageByID(myInjectedLanguageId);
  }
}
