package com.jetbrains.php.completion;
import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  /**
   * A single shared instance is used by the facade in both orderings.
   */
  private static final PhpClassRefCompletionProvider PHP_CLASS_REF_COMPLETION_PROVIDER = new PhpClassRefCompletionProvider();

  private static class PhpOpeningTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // <?php
      // ^caret^    completion should appear after php open tag
      final PsiElement prevElement = findPrevElement(parameters, result);
      // Only an element directly after the opening tag triggers this, and stopHere keeps other
      // contributors from adding variants at that position.
      if (PhpPsiUtil.isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG)) {
        result.addElement(LookupElementBuilder.create("php").withPresentableText("<?php"));
        result.stopHere();
      }
    }
  }

  private static class PhpGlobalCompletionProviderFacade extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // Both branches call the same two providers and differ only in order, which decides which
      // set of variants is added to the result first. When case-sensitive completion is not set to
      // the value 2 and the typed prefix is not capitalized, expression variants come before class
      // references.
      if (CodeInsightSettings.getInstance().COMPLETION_CASE_SENSITIVE != 2 &&
          !StringUtil.isCapitalized(result.getPrefixMatcher().getPrefix())) {
        PhpExpressionGlobalCompletionProvider.INSTANCE.addCompletions(parameters, context, result);
        PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
      }
      else {
        PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
        PhpExpressionGlobalCompletionProvider.INSTANCE.addCompletions(parameters, context, result);
      }
    }
  }

  private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * The shared instance lets the facade call this provider directly instead of registering it on
     * its own.
     */
    private static final PhpExpressionGlobalCompletionProvider INSTANCE = new PhpExpressionGlobalCompletionProvider();

    @Override
    public void addCompletions(@NotNull final CompletionParameters parameters,
                               @NotNull final ProcessingContext context,
                               @NotNull final CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      // This assumes the caret leaf has a parent. A top-level position would make the grandparent
      // lookup fail.
      final PsiElement grandParent = parent.getParent();

      boolean nsp = false;
      final PsiElement prev = position.getPrevSibling();
      if (isNamespace(prev)) {
        final String fqn = getNamespace(prev, parent);
        // A namespace qualifier turns off expression suggestions unless it resolves to a fully
        // qualified global namespace name. A null result also counts as a non-global namespace.
        if (fqn == null || !PhpLangUtil.isFqn(fqn) || !PhpLangUtil.isGlobalNamespaceFQN(fqn)) {
          nsp = true;
        }
      }

      // Suggestions are offered only in places where an expression can be used
      if (nsp ||
          isList(position) ||
          isForeachKeyOrValue(position) || isIssetOrUnset(position) || isClosureUse(position) ||
          isGlobal(position) ||
          !(position instanceof LeafPsiElement)) {
        return;
      }

      // nothing is suggested inside references, comments or PhpDoc
      if (parent instanceof Variable || parent instanceof ClassReference || parent instanceof MemberReference ||
          parent instanceof PhpCallableMethod || parent instanceof FunctionReference || parent instanceof PhpGoto ||
          position instanceof PsiCommentImpl || PhpPsiUtil.getParentOfClass(position, PhpDocComment.class) != null) {
        return;
      }

      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
      final boolean hasPrefix = !wrappedResult.getPrefixMatcher().getPrefix().isEmpty();
      // Auto-popup completion (invocation count zero or below) with an empty prefix adds nothing,
      // so the popup does not open with every global constant and function.
      if (parameters.getInvocationCount() <= 0 && !hasPrefix) return;

      final boolean isUse = grandParent instanceof PhpUse;
      // Outside a use statement constants are always offered. Inside one they are offered only for
      // "use const".
      if (!isUse || PhpUseImpl.isOfConst((PhpUse)grandParent)) { // "use const" applies
        // The group-use namespace is computed again for the function variants below rather than
        // shared, so both calls see the same position.
        addConstantVariants(position.getProject(), getNamespaceNameForGroupUse(position), wrappedResult, parameters, isUse);
      }

      addFunctionVariants(position.getProject(), grandParent, getNamespaceNameForGroupUse(position), wrappedResult, parameters, isUse);

      final Collection<PhpUse> uses = getUses(position);
      for (PhpUse use : uses) {
        if (PhpUseImpl.isOfConst(use)) {
          PhpLookupElement element = new PhpLookupElement(use);
          element.handler = PhpReferenceInsertHandler.getInstance();
          wrappedResult.addElement(element);
        }
        else if (PhpUseImpl.isOfFunction(use) && !isDefaultValue(grandParent)) {
          PhpLookupElement element = new PhpLookupElement(use);
          element.handler = PhpFunctionInsertHandler.getInstance();
          wrappedResult.addElement(element);
        }
      }
    }
  }

  protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static final String META_NAMESPACE_NAME = PhpLangUtil.toName("\\PHPSTORM_META\\");

  }
}
