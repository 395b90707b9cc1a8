// Stand-in for IntelliLang's InjectedLanguage: a language chosen for an injection, by its id.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;

public final class InjectedLanguage {
  private final String myId;

  private InjectedLanguage(String id) {
    myId = id;
  }

  /** The registered language of the id, or null. */
  public static Language findLanguageById(String id) {
    return id == null ? null : Language.findLanguageByID(id);
  }

  public Language getLanguage() {
    return findLanguageById(myId);
  }
}
