/*
 * Suggests names while typing in a heredoc string, taking them from the IntelliLang injection
 * settings for PHP. Every injection place whose text has the form `phpLiteralExpression("...")`
 * contributes the quoted text as a plain lookup string. The contributor is `DumbAware` and reads
 * only injection configuration, not indexes.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.plugins.intelliLang.Configuration;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.intellij.plugins.intelliLang.inject.config.InjectionPlace;
import org.jetbrains.annotations.NotNull;

public final class PhpHeredocIdentifierCompletionContributor extends CompletionContributor implements DumbAware {
  public PhpHeredocIdentifierCompletionContributor() {
    // The pattern fires for any element whose direct parent is a heredoc string literal
    // expression.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withParent(PlatformPatterns.psiElement(StringLiteralExpression.class).withElementType(PhpElementTypes.HEREDOC)),
           new PhpHeredocIdentifierCompletionProvider());
  }

  private static class PhpHeredocIdentifierCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * Group 1 captures everything between the quotes. For example, `phpLiteralExpression("SQL")`
     * yields `SQL`.
     */
    private static final Pattern PHP_LITERAL_EXPRESSION = Pattern.compile("phpLiteralExpression\\(\"(.*)\"\\)");
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // Each injection can declare several places, and each place's text is matched in full with
      // `matches()`. Places of any other form produce no suggestion.
      Configuration.getInstance().getInjections("php").stream()
        .map(BaseInjection::getInjectionPlaces)
        .flatMap(Arrays::stream)
        .map(InjectionPlace::getText)
        .map(PhpHeredocIdentifierCompletionProvider::newBombedCharSequence)
        .map(PHP_LITERAL_EXPRESSION::matcher)
        .filter(Matcher::matches)
        .map(matcher -> matcher.group(1))
        .map(LookupElementBuilder::create)
        .forEach(result::addElement);
    }

    /**
     * Wraps the char sequence so that regexp matching over it is aborted after a time limit.
     * @param charSequence to wrap
     * @return bombed charsequence
     */
    private static CharSequence newBombedCharSequence(final CharSequence charSequence) {
      // The wrapper limits regexp matching over a place's text to 1000 milliseconds.
      return StringUtil.newBombedCharSequence(charSequence, 1000);
    }
  }
}
