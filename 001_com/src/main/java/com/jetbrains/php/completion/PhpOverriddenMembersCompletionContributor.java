/*
 * Registers basic completion providers that suggest names for PHP class members, picked by the
 * caret's PSI context: a method parent, a field parent, a class constant type as grandparent, or
 * the class itself as parent. Each provider climbs from the caret to that declaration or class and
 * asks PhpVariantsUtil for suggestions. The method and class-body providers hold back magic
 * variants on the first invocation unless an underscore prefix is already typed; the field
 * provider never requests them. Being DumbAware, the contributor also runs while indexes are being
 * built.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public final class PhpOverriddenMembersCompletionContributor extends CompletionContributor implements DumbAware {

  public PhpOverriddenMembersCompletionContributor() {
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(Method.class),
           new PhpOverriddenMethodsCompletionProvider());

    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(Field.class),
           new PhpOverriddenFieldsCompletionProvider());

    // Matches when the grandparent is a class constant type. The field provider searches upward
    // for either a field or a constant type, so one provider class serves both this registration
    // and the field registration.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpClassConstantType.class),
           new PhpOverriddenFieldsCompletionProvider());

    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(PhpClass.class),
           new PhpOverriddenMembersCompletionProvider());
  }

  private static class PhpOverriddenMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      final Method method = PhpPsiUtil.getParentOfClass(position, false, Method.class);

      if (method != null) {
        // Magic names are included on the second or later invocation, or when the typed name
        // starts with "__". For example, "__con" includes them on the first press, while "get"
        // does not and shows a hint to press the shortcut again.
        boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");
        if (!includeMagic) {
          result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                          PhpCompletionContributor.getCompletionActionShortcut()));
        }
        result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(method, includeMagic));

      }
    }
  }

  private static class PhpOverriddenFieldsCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      // Searches upward from the caret element, itself included, for a field or a class constant
      // type, stopping at the enclosing statement.
      PsiElement fieldOrConstType =
        PhpPsiUtil.getParentByCondition(position, false, e -> e instanceof Field || e instanceof PhpClassConstantType, e -> e instanceof Statement);
      if (fieldOrConstType != null) {
        result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(fieldOrConstType, false));
      }
    }
  }

  private static class PhpOverriddenMembersCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {

      PsiElement position = parameters.getPosition().getOriginalElement();

      final PhpClass currentClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
      if (currentClass != null) {
        // The nearest preceding sibling, skipping whitespace and error elements, decides whether
        // anything is offered: nothing is suggested right after a keyword token or a modifier
        // list.
        PsiElement prev =
          PhpPsiUtil.getPrevSibling(position, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF, PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF);

        if (!PhpPsiUtil.isOfType(prev, PhpTokenTypes.tsKEYWORDS.getTypes()) && !(prev instanceof PhpModifierList)) {
          // '_' -> ok for __construct()
          // '_' -> ok for $_var
          // '_' -> ok for static::_CONSTANT
          boolean includeMagic = parameters.getInvocationCount() > 1 || position.getText().startsWith("_");

          if (!includeMagic) {
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                            PhpCompletionContributor.getCompletionActionShortcut()));
          }

          result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(currentClass, null, includeMagic));
        }
      }
    }
  }

}
