/*
 * Rewrites `in_array($x, [1, 2])` into `$x == 1 || $x == 2`, or uses `===` when the strict
 * argument is literally true. getReplacementText performs every applicability check and builds the
 * replacement text, returning null whenever the rewrite is refused. getPresentation uses that null
 * to hide the intention and shows the text in the label. invoke builds the text again, wraps it in
 * parentheses, parses it and replaces the call with it.
 */
package com.jetbrains.php.lang.intentions.inArray;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithTernaryIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceInArrayFunctionWithDisjunctionIntention extends PsiUpdateModCommandAction<FunctionReference> {
  public PhpReplaceInArrayFunctionWithDisjunctionIntention() {
    super(FunctionReference.class);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.in.array.with.disjunction");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull FunctionReference reference) {
    final String replacementText = getReplacementText(reference);
    if (replacementText == null) {
      return null;
    }
    return Presentation.of(PhpBundle.message("intention.message.replace.in.array.with.disjunction", replacementText));
  }

  private static @Nullable String getReplacementText(@NotNull FunctionReference reference) {
    // Only calls that resolve to the global `in_array` qualify, not a same-named function in
    // another namespace.
    if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "in_array")) {
      return null;
    }

    final ParameterList parameters = reference.getParameterList();
    if (parameters == null) {
      return null;
    }

    // Arguments are looked up by name or by position. The haystack must be an array literal,
    // because its elements are copied one by one into the comparisons.
    final PhpExpression needle = ObjectUtils.tryCast(parameters.getParameter("needle", 0), PhpExpression.class);
    final ArrayCreationExpression haystack = ObjectUtils.tryCast(parameters.getParameter("haystack", 1), ArrayCreationExpression.class);
    if (needle == null || haystack == null) {
      return null;
    }

    // The strict argument may be absent or a constant; any other expression, such as a variable,
    // rejects the call because the comparison operator could not be chosen.
    final PsiElement strictElement = parameters.getParameter("strict", 2);
    final ConstantReference strict = ObjectUtils.tryCast(strictElement, ConstantReference.class);
    if (strictElement != null && strict == null) {
      return null;
    }

    if (strict != null && !PhpLangUtil.isTrue(strict) && !PhpLangUtil.isFalse(strict)) {
      return null;
    }

    // The needle text is repeated in every comparison, so a needle with side effects would run
    // once per element.
    if (PhpSideEffectDetector.canContainSideEffect(needle)) {
      return null;
    }

    final List<PsiElement> haystackElements = getArrayValues(haystack);
    final List<PsiElement> expressionsWithSideEffects =
      ContainerUtil.filter(haystackElements, (element) -> PhpSideEffectDetector.canContainSideEffect(element));
    // With `||` short-circuiting, only the first operand is sure to be evaluated. At most one
    // element with side effects can therefore be moved to the front and still always run.
    if (expressionsWithSideEffects.size() > 1) {
      return null;
    }

    // getOnlyItem yields null when no element has side effects, and the order then stays
    // unchanged.
    return createReplacementText(needle, ContainerUtil.getOnlyItem(expressionsWithSideEffects), haystackElements, strict);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull FunctionReference replaceable, @NotNull ModPsiUpdater updater) {
    // This relies on getPresentation having rejected null text. The parentheses keep precedence in
    // contexts such as `!in_array(...)` and make the text parse as a ParenthesizedExpression.
    final String replacementText = "(" + getReplacementText(replaceable) + ")";
    final ParenthesizedExpression replacement =
      PhpPsiElementFactory.createFirstFromText(context.project(), ParenthesizedExpression.class, replacementText);

    if (replacement == null) {
      return;
    }

    PhpReplaceIfWithTernaryIntention.unwrapIfNecessary(replaceable.replace(replacement));
  }

  private static @NotNull String createReplacementText(PhpExpression needle,
                                                       PsiElement elementWithSideEffect,
                                                       List<PsiElement> haystackElements,
                                                       ConstantReference strict) {
    // The element with side effects is removed by equality and put back at index 0. For example,
    // `[$a, f(), 3]` with needle `$x` gives `$x == f() || $x == $a || $x == 3`.
    final List<PsiElement> filtered =
      new ArrayList<>(ContainerUtil.filter(haystackElements, element -> !Objects.equals(element, elementWithSideEffect)));

    if (elementWithSideEffect != null) {
      filtered.add(0, elementWithSideEffect);
    }

    final boolean strictIsTrue = strict != null && PhpLangUtil.isTrue(strict);
    // A missing strict argument or a literal false gives loose `==`, which matches the default
    // comparison of in_array.
    final String equalitySign = strictIsTrue ? " === " : " == ";
    return StringUtil.join(filtered, element -> needle.getText() + equalitySign + element.getText(), " || ");
  }

  private static @NotNull List<PsiElement> getArrayValues(ArrayCreationExpression array) {
    // Both plain values and key => value entries are collected. For hash entries only the value is
    // kept, since in_array searches values and ignores keys, so `['k' => 1, 2]` yields 1 and 2.
    final List<PsiElement> children =
      PhpPsiUtil.getChildren(array, element -> PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE, PhpElementTypes.HASH_ARRAY_ELEMENT));
    return ContainerUtil.map(children, (child) -> {
      if (child instanceof ArrayHashElement) {
        return ((ArrayHashElement)child).getValue();
      }
      else {
        // An ARRAY_VALUE node wraps the value expression, which is its first child.
        return child.getFirstChild();
      }
    });
  }
}
