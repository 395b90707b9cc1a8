// Stand-in for IntelliLang's LanguageInjectionSupport: a language's support for configured and comment-marked injections,
// known by its id (registered as org.intellij.intelliLang.languageSupport).
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;

public abstract class LanguageInjectionSupport {
  /** The support that injected into a host. */
  public static final com.intellij.openapi.util.Key<LanguageInjectionSupport> INJECTOR_SUPPORT = com.intellij.openapi.util.Key.create("INJECTOR_SUPPORT");

  public abstract String getId();

  /** The injection a comment before the host asks for (e.g. "language=SQL"), the comment put into the ref; null if none. */
  public abstract BaseInjection findCommentInjection(PsiElement host, Ref<PsiElement> commentRef);
}
