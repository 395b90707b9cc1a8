/*
 * Offers key completions inside an index expression such as $arr[<caret>]. It finds the enclosing
 * array access and asks a subclass for key strings gathered from the accessed array expression.
 * Each key is turned into a quoted scalar expected argument, and
 * PhpCompletionContributor.expectedValues converts those into lookup elements. Subclasses must
 * supply the key lookup and may override getLookupElements to change how keys become items.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Base for providers that complete array index keys collected from the usage context of the accessed array.
 */
public abstract class PhpUsageContextArrayIndexCompletionProviderBase extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // Searches upward from the caret element for the nearest enclosing ArrayAccessExpression.
    ArrayAccessExpression arrayAccess = PhpPsiUtil.getParentOfClass(parameters.getPosition(), true, ArrayAccessExpression.class);
    // If there is no enclosing access, no index part or no accessed value, completion ends without
    // adding items.
    if (arrayAccess == null) {
      return;
    }
    ArrayIndex index = arrayAccess.getIndex();
    if (index == null) {
      return;
    }
    // Unlike the array value, the index value is not null-checked; it is passed on as the parent
    // for expectedValues.
    PhpPsiElement indexValue = index.getValue();
    PhpPsiElement value = arrayAccess.getValue();
    if (value == null) {
      return;
    }
    // Keys come from the accessed array expression, not from the index being typed.
    Collection<String> arrayIndexKeys = getArrayIndexKeysFromUsageContext(value);
    getLookupElements(indexValue, arrayIndexKeys).forEach(result::addElement);
  }

  protected Stream<LookupElement> getLookupElements(PhpPsiElement parent, Collection<String> arrayIndexKeys) {
    // Each key becomes a scalar expected argument, and expectedValues builds the lookup elements
    // relative to the index value.
    Stream<PhpExpectedFunctionArgument> arguments = arrayIndexKeys.stream().map(PhpUsageContextArrayIndexCompletionProviderBase::createArgument);
    return PhpCompletionContributor.expectedValues(parent, arguments);
  }

  protected abstract Collection<String> getArrayIndexKeysFromUsageContext(@NotNull final PsiElement usageContextElement);

  /**
   * Quotes the key, so name becomes "name", typed as \string; the other constructor arguments are
   * fixed for every key.
   */
  public static @NotNull PhpExpectedFunctionScalarArgument createArgument(String value) {
    return new PhpExpectedFunctionScalarArgument(
      StringUtil.wrapWithDoubleQuote(value), 0, 0, null, false, "\\string", false
    );
  }
}
