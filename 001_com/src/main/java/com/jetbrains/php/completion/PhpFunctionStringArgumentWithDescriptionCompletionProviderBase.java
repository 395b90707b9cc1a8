/*
 * Base for completing a fixed set of string values, each with a description, inside a literal
 * passed as a chosen argument of chosen PHP functions. Subclasses supply the value and description
 * pairs, plus a map from function FQN to argument index. addCompletions first checks the literal's
 * argument index, the call's name and its resolved target against that map. It then adds every
 * pair in list order and stops further providers.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpFunctionStringArgumentWithDescriptionCompletionProviderBase
  extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // Only a literal that directly holds the caret element counts. Anything else, or a literal in
    // an unexpected argument, leaves completion to other providers.
    if (!(parameters.getPosition().getParent() instanceof StringLiteralExpression string) || !isExpectedArgument(string)) return;

    @NotNull final List<Pair<String, @Nls String>> description = getLookupElementsWithDescriptions();
    // Descriptions line up one column past the longest value. Values "d" and "Y-m" give a rightPad
    // of 4, and an empty list falls back to 1 + 1 = 2.
    final int rightPad = description.stream().map(it -> it.first.length()).max(Integer::compareTo).orElse(1) + 1;
    for (int i = 0; i < description.size(); i++) {
      final var entry = description.get(i);
      // Passing -i gives each later entry a lower value than the one before it.
      PhpDateRepresentationFormatCharactersCompletionProvider.addStringLookupItem(
        result,
        entry.first,
        entry.second,
        -i,
        rightPad);
    }

    // stopHere keeps other contributors from adding variants once this list has been offered.
    result.stopHere();
  }

  private boolean isExpectedArgument(StringLiteralExpression string) {
    final var index = PhpCodeInsightUtil.getParameterIndex(string);
    // A negative index means the literal is not an argument of a call.
    if (index < 0) return false;
    final var plo = PhpPsiUtil.getParentOfClass(string, ParameterListOwner.class);
    if (!(plo instanceof FunctionReference call)) return false;
    for (var entry : getFunctionFqnsWithParameterIndices().entrySet()) {
      // The cheap checks on index and short name run first, so the call is resolved only when both
      // match.
      if (index == entry.getValue() && StringUtil.equals(call.getName(), getFunctionName(entry.getKey()))
          && isResolvedToFqn(call, entry.getKey())) return true;
    }

    return false;
  }

  @NotNull
  protected abstract List<Pair<String, @Nls String>> getLookupElementsWithDescriptions();

  @NotNull
  protected abstract Map<String, Integer> getFunctionFqnsWithParameterIndices();

  private static String getFunctionName(String fqn) {
    // Keeps the text after the last dot of the short name, or the whole short name if it has no
    // dot: a.b yields b.
    String shortName = PhpLangUtil.toShortName(fqn);
    int index = shortName.lastIndexOf('.');
    return index >= 0 ? shortName.substring(index + 1) : shortName;
  }

  private static boolean isResolvedToFqn(FunctionReference call, String fqn) {
    Collection<Function> functions = call.multiResolveStrict(Function.class);
    // Strict resolution must find at least one target, and every target must have exactly this
    // FQN. A call that could resolve to any other function is rejected.
    return !functions.isEmpty() && ContainerUtil.all(functions, it -> it.getFQN().equals(fqn));
  }
}
