// Stand-in for IntelliLang's Inject Language action: only the list of what can be injected, the registered injectable
// languages, by id.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.psi.injection.Injectable;

import java.util.Comparator;
import java.util.List;

public final class InjectLanguageAction {
  private InjectLanguageAction() {
  }

  public static List<Injectable> getAllInjectables() {
    // This stub lists languages only; the platform adds reference injectors.
    return Language.getRegisteredLanguages().stream().filter(LanguageUtil::isInjectableLanguage)
      .map(Injectable::fromLanguage).sorted(Comparator.comparing(Injectable::getId)).toList();
  }
}
