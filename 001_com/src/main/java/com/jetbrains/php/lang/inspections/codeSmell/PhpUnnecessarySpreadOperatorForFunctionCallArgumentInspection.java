/*
 * Flags a spread operator applied to an array literal in a function or method call, such as
 * f(...[1, 2]), and offers a fix that splices the literal's items in as plain arguments. The
 * visitor takes the first unpacked argument and drops literals with key => value items. It also
 * drops cases where unwrapping would put a positional value after an unpacked one. Then it picks a
 * severity: a default-level problem when the literal is the last argument and no earlier argument
 * is unpacked or bound to a variadic parameter, otherwise an information hint registered only on
 * the fly.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.google.common.collect.ImmutableList;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpDeprecationInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnnecessarySpreadOperatorForFunctionCallArgumentInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        List<PsiElement> arguments = Arrays.asList(reference.getParameters());

        // Only the first unpacked argument is examined; indexOf gives -1 when none is unpacked,
        // which getUnpackedLiteral turns into null.
        int firstUnpackedArgumentIndex = ContainerUtil.indexOf(arguments, PhpPsiUtil::isArgumentUnpacking);
        ArrayCreationExpression firstUnpackedArgument = getUnpackedLiteral(arguments, firstUnpackedArgumentIndex);
        // A literal with any key => value item is left alone, so only plain value lists are
        // reported.
        if (firstUnpackedArgument == null || ArrayCreationExpressionImpl.children(firstUnpackedArgument).anyMatch(ArrayHashElement.class::isInstance)) {
          return;
        }

        // Unwrapping f(...[...$a, $b]) would give f(...$a, $b), a positional argument after an
        // unpacked one, which PHP rejects.
        if (!spreadArgumentsFromArrayDontFollowPositional(firstUnpackedArgument, arguments, firstUnpackedArgumentIndex)) {
          return;
        }

        // Candidate declarations of the callee; the variadic check needs a non-empty set and needs
        // all of them to agree.
        Collection<Function> functions = reference.multiResolveStrict(Function.class);
        // The hint branch is taken when arguments follow the literal or an earlier one is unpacked
        // or variadic-bound; in f(...[1], $x) the index 0 is below size - 1 = 1, so it is taken.
        if (firstUnpackedArgumentIndex < arguments.size() - 1 || argumentMayBeGroupedWithSpread(arguments, firstUnpackedArgumentIndex, functions)) {
          // This hint is registered only during on-the-fly highlighting, so batch runs report
          // nothing for these calls.
          if (isOnTheFly) {
            // The problem is anchored on the element before the literal, and the fix finds the
            // literal again as that element's next sibling.
            holder.registerProblem(firstUnpackedArgument.getPrevSibling(),
                                   PhpBundle.message("inspection.message.spread.operator.can.be.unwrapped"),
                                   ProblemHighlightType.INFORMATION,
                                   PhpUnwrapSpreadOperatorQuickFix.INSTANCE);
          }
        } else {
          // Reached when the literal is the last argument and every earlier one is positional and
          // not bound to a variadic parameter, e.g. g($a, ...[1, 2]) where $a's parameter is not
          // variadic.
          holder.registerProblem(firstUnpackedArgument.getPrevSibling(),
                                 PhpBundle.message("inspection.message.spread.operator.over.literal.unnecessary.for.arguments.resolved.to.variadic.parameter"),
                                 PhpUnwrapSpreadOperatorQuickFix.INSTANCE);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method calls reuse the same check, as a MethodReference is passed where a
        // FunctionReference is expected.
        visitPhpFunctionCall(reference);
      }
    };
  }

  private static boolean argumentMayBeGroupedWithSpread(List<PsiElement> arguments, int firstUnpackedArgumentIndex, Collection<Function> functions) {
    // An unpacked literal at index 0 gives an empty range and so false.
    return IntStream.range(0, firstUnpackedArgumentIndex)
      .anyMatch(i -> PhpPsiUtil.isArgumentUnpacking(arguments.get(i))
                     || resolvedToVarArgParameter(arguments, i, functions));
  }

  private static @Nullable ArrayCreationExpression getUnpackedLiteral(List<PsiElement> arguments, int firstUnpackedArgumentIndex) {
    // Null both when no argument is unpacked (index -1) and when the unpacked argument is not an
    // array literal, as in ...$array.
    return firstUnpackedArgumentIndex >= 0 ? ObjectUtils.tryCast(arguments.get(firstUnpackedArgumentIndex),
                                                                 ArrayCreationExpression.class) : null;
  }

  private static boolean resolvedToVarArgParameter(List<PsiElement> arguments, int i, Collection<Function> functions) {
    // Unresolved calls count as not variadic, and with several candidate declarations every one
    // must map argument i to a variadic parameter.
    return i >= 0 && !functions.isEmpty() &&
           functions.stream().allMatch(f -> resolvedToVarArgParameter(f, arguments, i));
  }

  private static boolean spreadArgumentsFromArrayDontFollowPositional(ArrayCreationExpression argument, List<PsiElement> arguments, int arrayArgumentIndex) {
    List<? extends PhpPsiElement> arrayValues = ((ArrayCreationExpressionImpl)argument).values().collect(Collectors.toList());
    return spreadArgumentsDontFollowPositional(arguments, arrayArgumentIndex, arrayValues);
  }

  public static boolean spreadArgumentsDontFollowPositional(List<PsiElement> arguments, int firstSpreadArgument, List<? extends PsiElement> values) {
    // True if no value is unpacked; otherwise every value after the first unpacked one, and every
    // argument after firstSpreadArgument, must be unpacked, so values [...$a, ...$b] pass while
    // [...$a, 1] fails.
    int firstArrayUnpackedArgument = ContainerUtil.indexOf(values, PhpPsiUtil::isArgumentUnpacking);
    if (firstArrayUnpackedArgument < 0) {
      return true;
    }
    return allFollowingElementsAreUnpacked(values, firstArrayUnpackedArgument)
           && allFollowingElementsAreUnpacked(arguments, firstSpreadArgument);
  }

  private static boolean allFollowingElementsAreUnpacked(List<? extends PsiElement> elements, int arrayArgumentIndex) {
    // When the index is the last position the range is empty and the result is true.
    return IntStream.range(arrayArgumentIndex + 1, elements.size())
                    .allMatch(i -> PhpPsiUtil.isArgumentUnpacking(elements.get(i)));
  }

  private static boolean resolvedToVarArgParameter(Function f, List<PsiElement> arguments, int i) {
    List<Parameter> parameters = Arrays.asList(f.getParameters());
    // A negative parameter index counts as not variadic.
    int parameterIndex = PhpDeprecationInspection.resolveParameterIndex(arguments, parameters, i);
    return parameterIndex >= 0 &&
           parameters.get(parameterIndex).isVariadic();
  }

  private static class PhpUnwrapSpreadOperatorQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so one shared instance serves every registered problem.
     */
    public static final LocalQuickFix INSTANCE = new PhpUnwrapSpreadOperatorQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.spread.operator");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      // startElement is the element the problem was anchored on, so its next sibling is the array
      // literal.
      ArrayCreationExpressionImpl element = (ArrayCreationExpressionImpl)startElement.getNextSibling();
      // Copying runs first because it uses the element before the literal as its insertion point;
      // deletion then removes that element and the literal.
      copyArrayValuesBeforeLiteral(project, element);
      deleteUnpackedArgument(element);
    }

    private static void deleteUnpackedArgument(ArrayCreationExpressionImpl element) {
      element.getParent().deleteChildRange(element.getPrevSibling(), element);
    }

    private static void copyArrayValuesBeforeLiteral(@NotNull Project project, ArrayCreationExpressionImpl element) {
      TextRange valuesRange = getValuesRange(element);
      if (valuesRange == null) {
        return;
      }
      // The literal's item text is reparsed as a fresh argument list so its children can be
      // inserted as call arguments.
      ParameterList copiedArguments = PhpPsiElementFactory.createArgumentList(project, valuesRange.substring(element.getText()));

      // The anchor is the nearest non-whitespace element before the spread, such as the comma
      // after a preceding argument; with none, the literal itself is used.
      PsiElement argument = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element.getPrevSibling(), true);
      if (argument == null) {
        argument = element;
      }
      for (PsiElement child = copiedArguments.getFirstChild(); child != null; child = child.getNextSibling()) {
        // addAfter returns the inserted copy, which becomes the next anchor so items keep their
        // order; f(1, ...[2, 3]) ends with arguments 1, 2, 3.
        argument = argument.getParent().addAfter(child, argument);
      }
    }

    private static @Nullable TextRange getValuesRange(ArrayCreationExpressionImpl element) {
      ImmutableList<PhpPsiElement> elements = ArrayCreationExpressionImpl.children(element).toList();
      PhpPsiElement firstItem = ContainerUtil.getFirstItem(elements);
      PhpPsiElement lastItem = ContainerUtil.getLastItem(elements);
      if (firstItem == null || lastItem == null) {
        return null;
      }
      // Spans from the first item's start to the last item's end relative to the literal, leaving
      // out the brackets or array( ) and any trailing comma; an empty literal yields null, so the
      // fix only deletes it.
      return TextRange.create(
        firstItem.getTextRangeInParent().getStartOffset(),
        lastItem.getTextRangeInParent().getEndOffset());
    }
  }
}
