/*
 * Decides whether the caret sits inside the argument list of a call to a user-configured format
 * function and, if so, builds the handler that links format specifications with arguments. The
 * called function is resolved to its fully qualified name and looked up among the format functions
 * that registered providers supply for the project. The matching entry gives the position of the
 * format argument. The caret offset, not the target's own range, picks the selected argument, so a
 * caret on a spread operator still counts for the argument it unpacks.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.config.PhpCustomFormatFunction;
import com.jetbrains.php.config.PhpCustomFormatFunctionsProvider;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.Statement;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightFormatStringParametersHandlerFactory extends HighlightUsagesHandlerFactoryBase {

  @Override
  public @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(final @NotNull Editor editor, final @NotNull PsiFile psiFile,
                                                                           final @NotNull PsiElement target) {
    // The upward search stops at the enclosing statement, so an argument list outside the nearest
    // statement is never reached.
    ParameterList parameterList = PhpPsiUtil.getParentByCondition(target, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
    if (parameterList != null) {
      FunctionReference functionCall = ObjectUtils.tryCast(parameterList.getParent(), FunctionReference.class);
      // A null functionCall, when the list belongs to something other than a function reference,
      // yields -1 here and ends the lookup.
      int formatStringIndex = getFormatStringIndex(target.getProject(), functionCall);
      if (formatStringIndex >= 0) {
        PsiElement[] parameters =
          PhpStrictTypeCheckingInspection.unwrapSpreadOperator(parameterList.getParameters()).toArray(PsiElement.EMPTY_ARRAY);
        PsiElement selectedParameter = StreamEx.of(parameters)
          .findFirst(p -> getArgumentRangeUnpackingAware(p).containsOffset(editor.getCaretModel().getOffset())).orElse(null);

        if (selectedParameter != null) {
          int selectedIndex = ArrayUtil.indexOf(parameters, selectedParameter);
          // Arguments before the format string are ignored; the format argument itself or any
          // later one qualifies.
          if (selectedIndex >= formatStringIndex && selectedIndex < parameters.length) {
            return new PhpHighlightFormatStringParametersUsagesHandler(editor, psiFile, formatStringIndex, selectedIndex, parameters);
          }
        }
      }
    }

    return null;

  }

  /**
   * For an unpacked argument the range also covers the preceding spread operator.
   */
  public static @NotNull TextRange getArgumentRangeUnpackingAware(@NotNull PsiElement argument) {
    if (PhpPsiUtil.isArgumentUnpacking(argument)) {
      return TextRange.create(argument.getPrevSibling().getTextRange().getStartOffset(), argument.getTextRange().getEndOffset());
    }
    else {
      return argument.getTextRange();
    }
  }

  /**
   * Returns -1 when the reference is null, does not resolve to a Function, has no FQN, or matches
   * no configured entry. Otherwise the first matching entry across all providers decides the
   * index.
   */
  public static int getFormatStringIndex(@NotNull Project project, @Nullable FunctionReference functionReference) {
    Function function = functionReference != null ? ObjectUtils.tryCast(functionReference.resolve(), Function.class) : null;

    String formatFunctionFqn = function != null ? function.getFQN() : null;

    if (formatFunctionFqn == null) {
      return -1;
    }

    return getCustomFormatFunctions(project).findFirst(e -> StringUtil.equals(e.getFunctionFqn(), formatFunctionFqn))
      .map(PhpCustomFormatFunction::getFormatParameterIndex)
      .orElse(-1);
  }

  /**
   * Flattens the function lists of every registered provider into one stream, in extension order.
   */
  private static @NotNull StreamEx<PhpCustomFormatFunction> getCustomFormatFunctions(@NotNull Project project) {
    return StreamEx.of(PhpCustomFormatFunctionsProvider.EP_NAME.getExtensions())
      .flatMap(e -> e.getCustomFormatFunctions(project).stream());
  }
}
