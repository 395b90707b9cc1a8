/*
 * Offers language ids as completion variants for the argument of the attribute matched by
 * `LANGUAGE_ATTRIBUTE`. The constructor registers one provider class twice, and a flag records
 * which pattern matched. For a bare identifier the provider wraps each id in double quotes, so
 * accepting a variant produces a string literal. Inside an existing string it inserts the raw id.
 * Each variant lists every injectable reported by the language injection action, then PHP, and
 * nothing else is suggested after that.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.injection.Injectable;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.intellij.plugins.intelliLang.inject.InjectLanguageAction;
import org.jetbrains.annotations.NotNull;

public final class PhpLanguagesAttributeCompletionContributor extends CompletionContributor implements DumbAware {
  /**
   * Both registrations require this attribute pattern two levels above the reference or literal
   * that contains the caret.
   */
  private static final PsiElementPattern.@NotNull Capture<PhpAttribute> LANGUAGE_ATTRIBUTE = PhpArrayShapeTypesCompletionContributor
    .createAttributeCaptureCondition("\\JetBrains\\PhpStorm\\Language");
  /**
   * Used to add PHP as a final variant after the injectables returned by the language injection
   * action.
   */
  private static final Injectable INJECTABLE_PHP = Injectable.fromLanguage(PhpLanguage.INSTANCE);

  public PhpLanguagesAttributeCompletionContributor() {
    // The caret is on an unquoted name parsed as a constant reference, so the provider adds the
    // quotes itself.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement(ConstantReference.class)
                                                                            .withSuperParent(2, LANGUAGE_ATTRIBUTE)),
           new PhpLanguagesAttributeCompletionProvider(false));

    // The caret is already between quotes, so the provider inserts the id without quotes.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement()
             .withParent(PlatformPatterns.psiElement(StringLiteralExpression.class)
                           .withSuperParent(2, LANGUAGE_ATTRIBUTE)),
           new PhpLanguagesAttributeCompletionProvider(true));
  }

  private static class PhpLanguagesAttributeCompletionProvider extends CompletionProvider<CompletionParameters> {
    private final boolean myInsideStringLiteral;

    private PhpLanguagesAttributeCompletionProvider(boolean insideStringLiteral) {
      myInsideStringLiteral = insideStringLiteral;
    }

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      for (Injectable injectable : InjectLanguageAction.getAllInjectables()) {
        addInjectable(result, injectable);
      }
      addInjectable(result, INJECTABLE_PHP);
      // Stops later contributors from adding their variants at this position, so only language ids
      // are listed.
      result.stopHere();
    }

    private void addInjectable(@NotNull CompletionResultSet result, Injectable injectable) {
      final String id = injectable.getId();
      // For an id X this inserts "X" with quotes when outside a string and X inside one. The
      // display name is shown in grey after the id because the second argument is true.
      final LookupElementBuilder element = LookupElementBuilder.create(myInsideStringLiteral ? id : "\"" + id + "\"")
        .withIcon(injectable.getIcon())
        .withTailText("(" + injectable.getDisplayName() + ")", true);
      result.addElement(element);
    }
  }
}
