/*
 * Offers argument-set names as completions inside a PhpStorm meta file. isApplicable first
 * requires the caret to sit in a call that metaFunctionWithName matches against "argumentsSet",
 * inside the \PHPSTORM_META namespace. addCompletions then walks the whole file with a collector
 * of registered argument sets. It offers each collected name, quoted and shaped by
 * createLookupElement, as a bold item with raised priority.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionScalarArgumentLookupElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpMetaRegisteredArgumentsSetCollector;

import org.jetbrains.annotations.NotNull;

final class PhpArgumentSetCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Held in the form PhpLangUtil.toName produces, so isApplicable can compare it with the name of
   * the enclosing namespace.
   */
  private static final String PHPSTORM_META_NAMESPACE_NAME = PhpLangUtil.toName("\\PHPSTORM_META\\");

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    PsiElement element = parameters.getPosition().getOriginalElement();
    PsiFile file = parameters.getOriginalFile();
    // The instanceof test must come before the cast to PhpFile below; isApplicable repeats the
    // same test for its own callers.
    if (!(file instanceof PhpFile) || !isApplicable(element, file)) {
      return;
    }

    PhpMetaRegisteredArgumentsSetCollector registeredArgumentsSetCollector = new PhpMetaRegisteredArgumentsSetCollector();
    // The collector is filled by processing the whole file, so a set registered after the caret
    // position is also offered.
    PhpControlFlowUtil.processFile((PhpFile)file, registeredArgumentsSetCollector);
    // Only the names (map keys) are used; whatever each name maps to is ignored here.
    for (String argumentSetName : registeredArgumentsSetCollector.getRegisteredArguments().keySet()) {
      result.addElement(createLookupElement(element, StringUtil.QUOTER.apply(argumentSetName)));
    }
  }

  @NotNull
  private static LookupElement createLookupElement(@NotNull PsiElement element, @NotNull String argumentSetName) {
    // The flag tells processStringLiteral whether the caret is already inside a string literal, so
    // the quoted name is adjusted to fit that context.
    String lookupString = PhpExpectedFunctionScalarArgumentLookupElement.processStringLiteral(argumentSetName, element.getParent() instanceof StringLiteralExpression, true);
    // Priority 1 ranks these items above items that carry the default priority of 0.
    return PrioritizedLookupElement.withPriority(LookupElementBuilder.create(lookupString).bold(), 1);
  }

  private static boolean isApplicable(@NotNull PsiElement element, @NotNull PsiFile file) {
    if (!(file instanceof PhpFile) || !PhpParameterBasedTypeProvider.isMeta(file)) {
      return false;
    }
    // The topmost namespace is used, so an element outside any namespace yields null and
    // completion is not offered.
    PhpNamespace namespace = PsiTreeUtil.getTopmostParentOfType(element, PhpNamespace.class);
    if (namespace == null || !namespace.getName().equals(PHPSTORM_META_NAMESPACE_NAME)) {
      return false;
    }

    // Nearest enclosing function call; without one there is nothing to match against the meta
    // function name.
    FunctionReference functionReference = PhpPsiUtil.getParentOfClass(element, FunctionReference.class);
    return functionReference != null && PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(functionReference, "argumentsSet");
  }
}
