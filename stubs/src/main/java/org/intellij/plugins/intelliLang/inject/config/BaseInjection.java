// Stand-in for IntelliLang's BaseInjection: an injection of a language (by its id) that a support found or configured,
// with the places it is configured for.
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.lang.Language;

public class BaseInjection {
  private final String myInjectedLanguageId;
  private InjectionPlace[] myPlaces = new InjectionPlace[0];

  public BaseInjection(String injectedLanguageId) {
    myInjectedLanguageId = injectedLanguageId;
  }

  /** The language injected, null when no language of that id is registered. */
  public Language getInjectedLanguage() {
    return Language.findLanguageByID(myInjectedLanguageId);
  }

  public InjectionPlace[] getInjectionPlaces() {
    return myPlaces;
  }

  public void setInjectionPlaces(InjectionPlace... places) {
    myPlaces = places;
  }
}
