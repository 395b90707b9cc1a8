/*
 * Flags call arguments that repeat a parameter's default value and offers to delete them. The
 * visitor resolves each function or method call and gives up unless every target has the same
 * optional-parameter layout, no variadic parameter and at least as many parameters as arguments.
 * For each target it finds the argument indices whose value a default-value matcher from an index
 * accepts, and keeps only the indices that all targets agree on. Indices the callee is recorded as
 * reading implicitly are dropped. Each run of consecutive indices that remains becomes one
 * problem, whose quick fix deletes that run together with one adjacent comma.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.google.common.primitives.Ints;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFuncGetArgParameterIndicesUsageIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import it.unimi.dsi.fastutil.ints.IntConsumer;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpRedundantOptionalArgumentInspection extends PhpInspection {
  /**
   * Shared result for a function with no optional parameter reachable by the arguments; the code
   * here only reads it through contains and forEach, so sharing one instance is harmless.
   */
  private static final IntSet EMPTY = new IntOpenHashSet();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method calls go through the same path as plain function calls.
        visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        super.visitPhpFunctionCall(reference);
        final PsiElement[] arguments = reference.getParameters();
        // A call without arguments has nothing that could be redundant.
        if (arguments.length == 0) return;

        final List<Function> functions = StreamEx.of(reference.multiResolve(false))
          .map(ResolveResult::getElement)
          .select(Function.class)
          .toList();

        if (functions.isEmpty() ||
            !allFunctionsHaveSameOptionalSignatures(functions, Arrays.asList(arguments)) ||
            !allFunctionsHaveMatchingSignatureToArgumentList(functions, arguments)) {
          return;
        }

        final Collection<Integer> indexes = getRedundantIndexes(Arrays.asList(arguments), functions);
        if (indexes.isEmpty()) return;

        final Collection<Integer> implicitlyUsedParameterIndices = functions
          .stream()
          .flatMap(func -> PhpFuncGetArgParameterIndicesUsageIndex.implicitlyUsedParameterIndices(func))
          .collect(Collectors.toSet());
        // A -1 among the implicitly used indices skips the whole call; any other index is only
        // removed from the reported set.
        if (implicitlyUsedParameterIndices.contains(-1)) return;

        registerProblemsOnMonotonicIndexesRanges(arguments, Ints.toArray(ContainerUtil.subtract(indexes, implicitlyUsedParameterIndices)), holder);
      }

    };
  }

  private static void registerProblemsOnMonotonicIndexesRanges(PsiElement[] arguments, int[] indexes, @NotNull ProblemsHolder holder) {
    // Groups indices into runs of consecutive values, e.g. [1, 2, 4] gives the runs 1..2 and 4..4,
    // each reported as one problem with one fix.
    for (int l = 0; l < indexes.length;) {
      int r = l;
      while (r < indexes.length - 1 && indexes[r + 1] == indexes[r] + 1) {
        r++;
      }
      // Offsets are relative to the argument list, and the start moves to a named argument's name
      // so that the highlight covers "name: value".
      final TextRange range = TextRange.create(
        getFirstAnchorToDelete(arguments[indexes[l]]).getTextRangeInParent().getStartOffset(),
        arguments[indexes[r]].getTextRangeInParent().getEndOffset()
      );
      // 0 for a single argument and 1 for a run selects singular or plural wording in both the
      // message and the fix name.
      final int singleArgumentMessageChoice = l == r ? 0 : 1;
      holder.registerProblem(
        arguments[l].getParent(),
        PhpBundle.message("inspection.message.redundant.argument", singleArgumentMessageChoice),
        ProblemHighlightType.LIKE_UNUSED_SYMBOL,
        range,
        new PhpDeleteRedundantArguments(indexes[l], indexes[r], singleArgumentMessageChoice)
      );
      l = r + 1;
    }
  }

  /**
   * An argument index is kept only if the redundant set of every resolved function contains it, so
   * targets that disagree report nothing.
   */
  public static Collection<Integer> getRedundantIndexes(final List<? extends PsiElement> arguments, final List<? extends Function> functions) {
    final List<IntSet> allPossibleRedundantIndexes =
      ContainerUtil
        .map(functions, function -> getRedundantArgumentIndexes(arguments, function, List.of(function.getParameters())));

    return IntStream.range(0, arguments.size())
      .filter(i -> ContainerUtil.all(allPossibleRedundantIndexes, set -> set.contains(i)))
      .boxed().collect(Collectors.toList());
  }

  private static boolean allFunctionsHaveMatchingSignatureToArgumentList(final List<? extends Function> functions, final PsiElement[] arguments) {
    // Requiring at least as many parameters as arguments and no variadic lets every argument be
    // looked up against a declared parameter.
    return ContainerUtil.all(functions, f -> f.getParameters().length >= arguments.length && ContainerUtil.find(f.getParameters(), parameter -> parameter.isVariadic()) == null);
  }

  private static boolean allFunctionsHaveSameOptionalSignatures(List<? extends Function> functions, final List<? extends PsiElement> arguments) {
    if (functions.isEmpty()) return false;
    final Parameter[] params = functions.get(0).getParameters();
    return IntStream
      .range(1, functions.size())
      .allMatch(i -> haveSameOptionalSignatures(functions.get(i).getParameters(), params, arguments));
  }
  
  /**
   * Optionality is computed against this call's arguments, so two functions are compared as this
   * particular call sees them; a different parameter count fails at once.
   */
  private static boolean haveSameOptionalSignatures(final Parameter[] first, final Parameter[] second, List<? extends PsiElement> arguments) {
    return first.length == second.length && IntStream
      .range(0, first.length)
      .noneMatch(i -> first[i].isOptional(arguments) != second[i].isOptional(arguments));
  }
  
  private static IntSet getRedundantArgumentIndexes(final List<? extends PsiElement> arguments, Function function, List<? extends Parameter> parameters) {
    // For f($a, $b = 1) called as f(5), firstOptional is 1, which is not below the single
    // argument, so no argument can be redundant.
    int firstOptional = ContainerUtil.indexOf(parameters, parameter -> parameter.isOptional(arguments));
    if (firstOptional < 0 || firstOptional >= arguments.size()) return EMPTY;
    // A function may have several matcher maps; intersecting them keeps an index only if every map
    // accepts it, and no maps at all give an empty set.
    return PhpParametersDefaultValueMatchersIndex.getParameterDefaultValuesMatchers(function)
      .stream()
      .map(p -> getRedundantArgumentIndexes(arguments, parameters, p))
      .reduce(PhpRedundantOptionalArgumentInspection::intersection)
      .orElseGet(IntOpenHashSet::new);
  }

  private static @NotNull IntSet intersection(IntSet first, IntSet second) {
    final IntSet res = new IntOpenHashSet();
    // If either set is empty the result stays empty without scanning.
    if (!first.isEmpty() && !second.isEmpty()) first.forEach((IntConsumer) i -> {
      if (second.contains(i)) res.add(i);
    });
    return res;
  }

  private static @NotNull IntSet getRedundantArgumentIndexes(final List<? extends PsiElement> arguments,
                                                         final List<? extends Parameter> parameters,
                                                         Map<String, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> parameterDefaultValuesMatchers) {
    final IntSet res = new IntOpenHashSet();
    for (int i = 0; i < arguments.size(); i++) {
      // Trace for f($a, $b = 1, $c = 2) called as f(5, 1, c: 3), assuming the matchers accept only
      // the defaults: index 0 maps to a required parameter and is positional, so the set is
      // cleared; index 1 matches and is added; index 2 does not match but is named, so nothing is
      // cleared and the result is {1}.
      final Parameter param = PhpParamsInspection.getMappedParam(arguments, parameters, i);
      final PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher =
        param != null && param.isOptional(arguments) ? parameterDefaultValuesMatchers.get(param.getName()) : null;
      if (matcher != null && matcher.matches(arguments.get(i))) {
        res.add(i);
      } else if (ParameterListImpl.getNameIdentifier(arguments.get(i)) == null) {
        // a positional argument that has to stay keeps all arguments before it
        res.clear();
      }
    }
    return res;
  }

  /**
   * A named argument starts with its name, so deletion and highlighting begin there to remove the
   * name together with the value.
   */
  private static @NotNull PsiElement getFirstAnchorToDelete(@NotNull PsiElement parameter) {
    final PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(parameter);
    return nameIdentifier != null ? nameIdentifier : parameter;
  }

  /**
   * Stores argument indices, not elements, and looks them up again in the argument list when the
   * fix runs.
   */
  private static class PhpDeleteRedundantArguments extends PsiUpdateModCommandQuickFix {
    private final int myFirstRedundantIndex;
    private final int myLastRedundantIndex;
    private final @NotNull @IntentionFamilyName String myMessage;

    private PhpDeleteRedundantArguments(int firstRedundantIndex, int lastRedundantIndex, int singleArgumentMessageChoice) {
      myFirstRedundantIndex = firstRedundantIndex;
      myLastRedundantIndex = lastRedundantIndex;
      myMessage = PhpBundle.message("intention.family.name.remove.redundant.arguments", singleArgumentMessageChoice);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return myMessage;
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem is registered on the arguments' parent, so the element handed back here is the
      // argument list.
      final ParameterList list = (ParameterList) element;
      final PsiElement[] parameters = list.getParameters();
      PsiElement firstAnchorToDelete = getFirstAnchorToDelete(parameters[myFirstRedundantIndex]);
      PsiElement lastAnchorToDelete = parameters[myLastRedundantIndex];

      final PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(firstAnchorToDelete, true);
      final PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastAnchorToDelete, true);

      // Takes the comma before the run if there is one, otherwise the comma after it. For example,
      // deleting 1..2 in f(5, 1, 2) removes ", 1, 2" and leaves f(5), while a run starting at
      // index 0 removes its trailing comma instead.
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA)) {
        firstAnchorToDelete = prev;
      }
      else if (PhpPsiUtil.isOfType(next, PhpTokenTypes.opCOMMA)) {
        lastAnchorToDelete = next;
      }

      list.deleteChildRange(firstAnchorToDelete, lastAnchorToDelete);
    }
  }
}
