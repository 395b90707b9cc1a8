/*
 * Completes deprecation template variables inside the replacement string of a
 * \JetBrains\PhpStorm\Deprecated attribute. The contributor registers its provider for string
 * literals whose third ancestor matches that attribute, and it wraps results with PHP sorting.
 * Before completion starts, it widens the replaced range up to and including the next '%' in the
 * string. The provider then confirms that the literal is the replacement parameter and offers the
 * templates of the enclosing named element's variables, matched against a prefix that may contain
 * '%'.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.CharPattern;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.inspections.PhpDeprecationInfoBasedQuickFixProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Completion for template variables for deprecations via {@code Deprecated} attribute.</p>
 * <p>Example:</p>
 * <pre>
 * {@code
 *   #[\JetBrains\PhpStorm\Deprecated(replacement: "%memo();")]
 *   function memoLo() { }
 * }
 * </pre>
 */
public final class PhpDeprecatedTemplateVariablesCompletionContributor extends CompletionContributor implements DumbAware {
  public PhpDeprecatedTemplateVariablesCompletionContributor() {
    // The caret token must sit directly in a string literal whose third ancestor is the Deprecated
    // attribute; the provider narrows this further to the replacement parameter.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(StringLiteralExpression.class)
             .withSuperParent(3, PhpArrayShapeTypesCompletionContributor.createAttributeCaptureCondition("\\JetBrains\\PhpStorm\\Deprecated")),
           new PhpDeprecatedTemplateVariablesCompletionProvider());
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    super.fillCompletionVariants(parameters, PhpCompletionSorting.addPhpSorting(parameters, result));
  }

  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    // Walks right from the caret to the next '%'. If the walk leaves the string literal first, the
    // default identifier end is kept.
    int idEndOffset = context.getStartOffset();
    PsiElement element = context.getFile().findElementAt(idEndOffset);
    PsiElement parent = element != null ? element.getParent() : null;
    if (!(parent instanceof StringLiteralExpression)) {
      return;
    }

    CharSequence text = context.getEditor().getDocument().getCharsSequence();
    while (idEndOffset < text.length() && text.charAt(idEndOffset) != '%') {
      if (!parent.getTextRange().containsOffset(idEndOffset)) {
        return; // no closing '%' inside the string
      }
      ++idEndOffset;
    }
    // Moves past the '%' so it falls inside the replaced range. Example: in "%me<caret>mo%" the
    // end moves past the closing '%', so accepting a template replaces the whole "%memo%" without
    // leaving a stray '%'.
    ++idEndOffset;

    // The end offset is recorded only when it still lies inside the document text.
    if (idEndOffset < text.length()) {
      context.getOffsetMap().addOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET, idEndOffset);
    }
  }

  private static class PhpDeprecatedTemplateVariablesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition();
      PhpAttribute attribute = PhpPsiUtil.getParentOfClass(position, PhpAttribute.class);
      if (attribute == null) {
        return;
      }
      PsiElement[] parameterList = attribute.getParameters();
      // Compares by identity with the literal holding the caret.
      if (FunctionImpl.getReplacementDeprecationAttributeParameter(parameterList) != position.getParent()) {
        return; // Suggest variables for 'replacement' param only
      }
      PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(attribute, PhpNamedElement.class);

      // '%' counts as an identifier character at both the start and the body of the prefix, so a
      // typed "%me" is matched as a whole against the templates.
      ElementPattern<Character> pattern =
        PlatformPatterns.or(CharPattern.javaIdentifierPartCharacter(), PlatformPatterns.character().oneOf('%'));

      String prefix = CompletionUtil.findIdentifierPrefix(parameters.getPosition(), parameters.getOffset(), pattern, pattern);
      for (PhpDeprecationInfoBasedQuickFixProvider.PhpDeprecationTemplateVariable variable :
        PhpDeprecationInfoBasedQuickFixProvider.getDeprecationTemplateVariables(namedElement)) {
        // Each variable's template is added under the same prefix matcher.
        result.withPrefixMatcher(prefix)
          .addElement(LookupElementBuilder.create(variable.getTemplate()));
      }
    }
  }
}
