/*
 * Reports a min call passed directly as an argument of another min call, and the same for max,
 * since the inner arguments can go straight to the outer call. Each argument of an outer global
 * min or max call is tested three ways: it must be a global call of the same name, it must pass
 * the spread-argument check shared with the spread-operator inspection, and none of its own
 * arguments may be a possible array other than a literal. The quick fix rewrites the outer
 * argument list as text, putting the inner call's arguments, or the items of its single array
 * literal, where the inner call stood.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpNestedMinMaxCallInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        boolean isMin = PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "min");
        // Tested only when the call is not min, since one call cannot match both names.
        boolean isMax = !isMin && PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "max");
        if (!isMin && !isMax) {
          return;
        }

        PsiElement[] parameters = reference.getParameters();
        for (int i = 0; i < parameters.length; ++i) {
          FunctionReference argumentFunctionCall = ObjectUtils.tryCast(parameters[i], FunctionReference.class);
          // Each matching argument is reported on its own, so max(max(1, 2), max(3, 4)) gets two
          // problems.
          if (argumentFunctionCall != null &&
              ((isMin && PhpCodeInsightUtil.isGlobalFunctionCallWithName(argumentFunctionCall, "min")) ||
               (isMax && PhpCodeInsightUtil.isGlobalFunctionCallWithName(argumentFunctionCall, "max"))) &&
              PhpUnnecessarySpreadOperatorForFunctionCallArgumentInspection.spreadArgumentsDontFollowPositional(
                Arrays.asList(parameters), i, Arrays.asList(argumentFunctionCall.getParameters())) &&
              !hasNonLiteralArrayParam(argumentFunctionCall)) {
            holder.registerProblem(argumentFunctionCall,
                                   PhpBundle.message("inspection.message.nested.call.can.be.unwrapped", reference.getName()),
                                   PhpUnwrapFunctionCallQuickFix.INSTANCE);
          }
        }
      }
    };
  }

  /**
   * True when some argument is not an array literal and its global type is an array or ambiguous;
   * min($values) takes the array's elements as the values, so splicing such an argument into the
   * outer call would change the result.
   */
  private static boolean hasNonLiteralArrayParam(FunctionReference functionReference) {
    return ContainerUtil.exists(functionReference.getParameters(), element -> {
      if (element instanceof ArrayCreationExpression) {
        return false;
      }

      PhpType type = PhpType.global(new PsiElement[]{element});
      return PhpType.isArray(type) || type.isAmbiguous();
    });
  }

  private static final class PhpUnwrapFunctionCallQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpUnwrapFunctionCallQuickFix();

    private PhpUnwrapFunctionCallQuickFix() {
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      FunctionReference nestedCall = (FunctionReference)element;
      ParameterList parameterList = nestedCall.getParameterList();
      if (parameterList == null) {
        return;
      }

      // The nested call is an argument, so its parent is taken to be the outer ParameterList, and
      // its text range is measured relative to that list.
      ParameterList parentParameterList = (ParameterList)nestedCall.getParent();
      // For max(1, max(2, 3)) the list text "1, max(2, 3)" becomes "1, 2, 3" before a new list is
      // built from it.
      String newParentParameterListText = nestedCall.getTextRangeInParent()
                                                    .replace(parentParameterList.getText(), unwrapArrayLiteral(parameterList));
      parentParameterList.replace(PhpPsiElementFactory.createArgumentList(project, newParentParameterListText));
    }

    private static String unwrapArrayLiteral(@NotNull ParameterList parameterList) {
      PsiElement[] parameters = parameterList.getParameters();
      // A lone array literal is flattened to its values joined by commas, so min(1, min([2, 3]))
      // becomes min(1, 2,3); any other argument list is copied as written.
      if (parameters.length == 1 && parameters[0] instanceof ArrayCreationExpressionImpl arrayLiteral) {
        return arrayLiteral.values()
                           .map(PsiElement::getText)
                           .collect(Collectors.joining(","));
      }
      return parameterList.getText();
    }
  }
}
