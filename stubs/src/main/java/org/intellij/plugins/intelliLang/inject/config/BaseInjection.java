// Stand-in for IntelliLang's BaseInjection: an injection of a language (by its id) that a support found or configured,
// with the places it is configured for.
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.lang.Language;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.compiler.PatternCompiler;
import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseInjection {
  private final String myInjectedLanguageId;
  private String mySupportId;
  private InjectionPlace[] myPlaces = new InjectionPlace[0];
  private List<ElementPattern<?>> myPatterns;

  public BaseInjection(String injectedLanguageId) {
    myInjectedLanguageId = injectedLanguageId;
  }

  /** A configured injection of the support of the id (its injector-id). */
  public BaseInjection(String supportId, String injectedLanguageId) {
    this(injectedLanguageId);
    mySupportId = supportId;
  }

  public String getInjectedLanguageId() {
    return myInjectedLanguageId;
  }

  /**
   * Whether one of the places' patterns accepts the element. A place is written with the pattern classes of the
   * injection's support; a place that is no pattern of them accepts nothing.
   */
  public boolean acceptsPsiElement(com.intellij.psi.PsiElement element) {
    if (myPatterns == null) {
      Class<?>[] classes = InjectorUtils.findInjectionSupport(mySupportId) instanceof AbstractLanguageInjectionSupport support
                           ? support.getPatternClasses() : new Class<?>[0];
      List<ElementPattern<?>> patterns = new ArrayList<>();
      for (InjectionPlace place : myPlaces) {
        ElementPattern<?> pattern = PatternCompiler.compile(classes, place.getText());
        if (pattern != null) patterns.add(pattern);
      }
      myPatterns = patterns;
    }
    return myPatterns.stream().anyMatch(pattern -> pattern.accepts(element));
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
    myPatterns = null;
  }
}
