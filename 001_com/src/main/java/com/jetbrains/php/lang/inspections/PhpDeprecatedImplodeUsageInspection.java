/*
 * Flags `implode`/`join` calls that still pass arguments in the legacy order, an array first and a
 * string separator second, for projects at PHP 7.4 or later. The visitor requires at least two
 * arguments and a call that resolves to exactly one function FQN. It then maps each argument to
 * its parameter slot and compares the inferred types of slots 0 and 1. The quick fix swaps the
 * first two arguments in place. Under PHP 8 the severity is raised to error.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDeprecatedImplodeUsageInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        PsiElement[] parameters = reference.getParameters();
        // With fewer than two arguments there is no pair whose order could be legacy.
        if (parameters.length < 2) return;

        String functionFqn = getFunctionFqn(reference);
        // Null when resolution yields no function or several distinct FQNs.
        if (functionFqn == null) return;

        // PHP function names are case-insensitive, so `\IMPLODE` matches as well.
        boolean isImplode = "\\implode".equalsIgnoreCase(functionFqn);
        boolean isJoin = "\\join".equalsIgnoreCase(functionFqn);
        if ((isImplode || isJoin) && isObsoleteParametersOrder(parameters)) {
          holder.problem(reference, PhpBundle.message("inspection.deprecated.implode.usage", PhpLangUtil.toShortName(functionFqn)))
            .highlight(ProblemHighlightType.LIKE_DEPRECATED)
            .fix(new PhpFlipArgumentsQuickFix(reference))
            .register();
        }
      }
    };
  }

  private static boolean isObsoleteParametersOrder(PsiElement[] parameters) {
    // Pre-filled with two nulls so that `set` works by index. Each argument lands in the slot of
    // the parameter it maps to, rather than at its written position. Negative or out-of-range
    // indexes are ignored, and a later argument mapped to the same slot overwrites an earlier one.
    List<PsiElement> resolvedArguments = new ArrayList<>(Arrays.asList(null, null));
    for (PsiElement parameter : parameters) {
      int index = PhpWorkaroundUtil.resolveMappedParameterIndex(parameter);
      if (index >= 0 && index < resolvedArguments.size()) {
        resolvedArguments.set(index, parameter);
      }
    }
    // Example: `implode($arr, ", ")` yields array then string and is reported, while `implode(",
    // ", $arr)` is not. An unfilled slot gives an empty type and fails the check.
    return PhpType.isArray(getParameterType(resolvedArguments.get(0)))
           && PhpType.STRING.equals(getParameterType(resolvedArguments.get(1)));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP740;
  }

  private static PhpType getParameterType(@Nullable PsiElement parameter) {
    if (parameter == null) return PhpType.EMPTY;

    // The type is completed project-wide, and unknown parts are filtered out. The string test is
    // exact equality, so a union such as string|int does not count as string.
    PhpType result = new PhpType();
    result.add(parameter);
    return result.global(parameter.getProject()).filterUnknown();
  }

  private static @Nullable String getFunctionFqn(FunctionReference reference) {
    // Collecting into a set means several declarations sharing one FQN count once. `getOnlyItem`
    // then returns null for zero or multiple distinct names.
    Set<String> fqns = StreamEx.of(reference.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(Function.class)
      .map(PhpNamedElement::getFQN)
      .collect(Collectors.toSet());
    return ContainerUtil.getOnlyItem(fqns);
  }

  @Override
  protected @Nullable ProblemHighlightType getPhp8CustomSeverity() {
    return ProblemHighlightType.ERROR;
  }

  private static final class PhpFlipArgumentsQuickFix extends PsiUpdateModCommandAction<FunctionReference> {

    private PhpFlipArgumentsQuickFix(FunctionReference functionReference) {
      super(functionReference);
    }

    @Override
    protected @NotNull Presentation getPresentation(@NotNull ActionContext context, @NotNull FunctionReference ref) {
      // The label shows both argument texts. It falls back to the family name if the call has lost
      // an argument.
      var pair = getArgumentsToFlip(ref);
      if (pair == null) return Presentation.of(getFamilyName());

      return Presentation.of(PhpBundle.message("intention.name.flip", pair.first.getText(), pair.second.getText()));
    }

    private static @Nullable Pair<PsiElement, PsiElement> getArgumentsToFlip(@NotNull FunctionReference ref) {
      PsiElement[] parameters = ref.getParameters();
      // This takes the first two arguments by position, not by the parameter mapping used in
      // detection.
      if (parameters.length < 2) return null;

      return new Pair<>(parameters[0], parameters[1]);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull FunctionReference ref, @NotNull ModPsiUpdater updater) {
      Pair<PsiElement, PsiElement> pair = getArgumentsToFlip(ref);
      if (pair == null) return;

      // The first argument is copied before it is overwritten. Its original is replaced by the
      // second argument, and the second's original position then receives the saved copy.
      PsiElement copy = pair.first.copy();
      pair.first.replace(pair.second);
      pair.second.replace(copy);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.flip.arguments.quick.fix.family.name");
    }
  }
}
