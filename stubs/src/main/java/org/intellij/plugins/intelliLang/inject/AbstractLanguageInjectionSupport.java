// Stand-in for IntelliLang's AbstractLanguageInjectionSupport: a language's injection support with the common answers —
// no comment-marked injection of its own, hosts not handled by the default injector, no pattern classes, no help page.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;

public abstract class AbstractLanguageInjectionSupport extends LanguageInjectionSupport {
  @Override
  public BaseInjection findCommentInjection(PsiElement host, Ref<PsiElement> commentRef) {
    return null;
  }

  /** The classes whose static methods the injection rules of this support may use as patterns. */
  public Class<?>[] getPatternClasses() {
    return new Class<?>[0];
  }

  /** Whether IntelliLang's default injector injects into the host by the configured rules. */
  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return false;
  }

  /** Whether the host is one this support injects into. */
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return false;
  }

  public String getHelpId() {
    return null;
  }
}
