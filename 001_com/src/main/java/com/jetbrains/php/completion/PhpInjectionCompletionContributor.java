/*
 * Runs PHP variable and member-reference completion for code in another language injected into a
 * PHP file. Both providers register for every element. Each one returns early unless the caret's
 * language is injectable and the injection host is written in PHP. It then delegates to the
 * matching provider of `PhpCompletionContributor` with the original parameters, context and result
 * set.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;

public final class PhpInjectionCompletionContributor extends CompletionContributor implements DumbAware {

  public PhpInjectionCompletionContributor() {
    // The pattern matches any element, so all filtering happens inside the providers.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new PhpMemberRefCompletionProvider());
  }

  private static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      PsiElement element = parameters.getPosition();

      // Positions whose language cannot be injected are skipped before asking for an injection
      // host.
      if (!LanguageUtil.isInjectableLanguage(element.getLanguage())) {
        return;
      }

      PsiElement host = InjectedLanguageManager.getInstance(element.getProject()).getInjectionHost(element);

      // A null host means the position is not inside an injection; the language is compared by
      // identity with the PHP language singleton.
      if (host == null || host.getLanguage() != PhpLanguage.INSTANCE) {
        return;
      }

      // A new delegate provider is created for each call and receives the unchanged parameters.
      new PhpCompletionContributor.PhpVariableCompletionProvider().addCompletionVariants(parameters, context, result);
    }
  }

  private static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      PsiElement element = parameters.getPosition();

      if (!LanguageUtil.isInjectableLanguage(element.getLanguage())) {
        return;
      }

      PsiElement host = InjectedLanguageManager.getInstance(element.getProject()).getInjectionHost(element);

      if (host == null || host.getLanguage() != PhpLanguage.INSTANCE) {
        return;
      }

      // The lookup offset is the injected element's start offset plus the completion offset from
      // the parameters, looked up in the host element.
      element = host.findElementAt(element.getTextRange().getStartOffset() + parameters.getOffset());

      // When no host element exists at that offset, no member references are offered.
      if (element == null) {
        return;
      }

      // Delegation uses the original parameters and result, not the host element found above.
      new PhpCompletionContributor.PhpMemberRefCompletionProvider().addCompletionVariants(parameters, context, result);
    }
  }
}
