/*
 * Flags calls to the global func_get_arg whose argument is a number literal naming a required,
 * non-variadic parameter of the enclosing function, and offers to replace the call with that
 * parameter's variable. The visitor reads the literal as an index and looks up the parameter. It
 * then asks isParameterOverwritten whether any control-flow predecessor of the call writes to that
 * variable, and reports nothing if one does. The quick fix keeps only the parameter name and swaps
 * the call for the variable. The inspection declares PHP 7.1 as its minimum supported language
 * level.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFuncGetArgCanBeReplacedWithParamInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        PsiElement argument = reference.getParameter(0);
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "func_get_arg")) {
          return;
        }

        // Only a plain number literal yields an index; any other argument, or text parseInt cannot
        // read, becomes -1. For example, func_get_arg(1) gives index 1, the function's second
        // parameter.
        final int index = PhpPsiUtil.isOfType(argument, PhpElementTypes.NUMBER) ? StringUtil.parseInt(argument.getText(), -1) : -1;
        // The nearest enclosing Function supplies the parameter list; a call outside any function
        // gets no parameter and is skipped.
        Function function = PhpPsiUtil.getParentOfClass(reference, Function.class);
        final Parameter parameter = function != null ? function.getParameter(index) : null;
        // Only a required, non-variadic parameter that no earlier instruction writes to is
        // reported.
        if (parameter == null || parameter.isOptional() || parameter.isVariadic() || isParameterOverwritten(reference, parameter.getName())) {
          return;
        }
        holder.registerProblem(reference, PhpBundle.message("inspection.message.can.be.replaced.with.direct.parameter.access"), 
                               new LocalQuickFix[]{new PhpReplaceWithParameterAccessQuickFix(parameter.getName())});
      }
    };
  }

  /**
   * Walks the control-flow instructions that precede the call, looking for an access to a variable
   * with the parameter's name that is not a read. The first such access sets the flag and returns
   * false to stop the walk. Reads are passed on to the default processing. A call with no call
   * instruction in the flow graph counts as not overwritten.
   */
  private static boolean isParameterOverwritten(FunctionReference functionCall, final String parameterName) {
    PhpCallInstruction callInstruction = PhpControlFlowUtil.getCallInstruction(functionCall);
    if (callInstruction == null) {
      return false;
    }
    // Ref gives the anonymous processor a mutable result it can set from inside the walk.
    final Ref<Boolean> isParameterOverwritten = new Ref<>(false);
    PhpControlFlowUtil.processPredecessors(callInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(parameterName, instruction.getVariableName())) {
          if (!instruction.getAccess().isRead()) {
            isParameterOverwritten.set(true);
            return false;
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return isParameterOverwritten.get();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP710;
  }

  /**
   * Holds only the parameter name captured when the problem was registered, so the fix does not
   * look the parameter up again.
   */
  private static class PhpReplaceWithParameterAccessQuickFix extends PsiUpdateModCommandQuickFix {
    @NotNull
    @NlsSafe
    private final String myParameterName;

    private PhpReplaceWithParameterAccessQuickFix(@NotNull @NlsSafe String parameterName) {
      myParameterName = parameterName;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.parameter.access");
    }

    @Override
    public @IntentionName @NotNull String getName() {
      // Prefixing '$' shows the variable as written in PHP, e.g. parameter "a" is offered as "$a".
      return PhpBundle.message("php.replace.with", '$' + myParameterName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
        // The element is the reported func_get_arg call, and the whole call is replaced by a
        // variable built from the stored name.
        element.replace(PhpPsiElementFactory.createVariable(project, myParameterName, true));
    }
  }
}
