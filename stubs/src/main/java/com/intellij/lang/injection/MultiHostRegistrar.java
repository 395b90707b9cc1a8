// Stand-in for the platform's MultiHostRegistrar: what an injector tells the host about a fragment of another language
// (the language, the places in host elements it is made of). The host injects no languages, so it hands none in.
package com.intellij.lang.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;

public interface MultiHostRegistrar {
  MultiHostRegistrar startInjecting(Language language);

  MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange rangeInsideHost);

  void doneInjecting();

  /** Marks the fragment as made of pieces with unparsable code between them. */
  void frankensteinInjection(boolean unparsable);
}
