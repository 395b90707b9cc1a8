/*
 * Flags get_class calls that have exactly one argument and offers to rewrite them as
 * "<argument>::class", active from PHP 8.0. The visitor matches the call name without regard to
 * case and counts the parameters before reporting. The fix reads the single argument again, wraps
 * a new-expression in parentheses, parses the resulting text as a FieldReference and puts it in
 * place of the whole call.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGetClassCanBeReplacedWithClassNameLiteralInspection extends PhpInspection {

  private static final LocalQuickFix FIX = new PhpReplaceGetClassCallWithClassNameLiteral();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {

    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        ASTNode nameNode = reference.getNameNode();
        // The name is compared ignoring case, so "GET_CLASS($x)" is reported as well.
        if (nameNode == null || !nameNode.getText().equalsIgnoreCase("get_class")) {
          return;
        }
        ParameterList parameterList = reference.getParameterList();
        // A call with no arguments is excluded because there is no operand to put before
        // "::class"; calls with two or more arguments are excluded too.
        if (parameterList == null || parameterList.getParameters().length != 1) {
          return;
        }

        holder.registerProblem(
          reference,
          PhpBundle.message("inspection.message.get.class.call.can.be.replaced.with.class.name.literal"),
          FIX
        );
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // PHP 8.0 is the version that allows "::class" on an object expression, so the inspection is
    // not offered for lower language levels.
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpReplaceGetClassCallWithClassNameLiteral extends PsiUpdateModCommandQuickFix {

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.class.name.literal");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Each check returns silently rather than failing when the element is not a call or has no
      // first argument.
      FunctionReference getClassCall = ObjectUtils.tryCast(element, FunctionReference.class);
      if (getClassCall == null) {
        return;
      }
      ParameterList parameterList = getClassCall.getParameterList();
      if (parameterList == null) {
        return;
      }
      PsiElement parameter = parameterList.getParameter(0);
      if (parameter == null) {
        return;
      }
      // "get_class(new Foo())" therefore becomes "(new Foo())::class" rather than "new
      // Foo()::class".
      if (parameter instanceof NewExpression) {
        parameter = PhpCodeEditUtil.parenthesize(parameter);
      }
      // The text parsed here is, for example, "$this->item::class", and the first FieldReference
      // found in the parse is taken; the assert expects the parser to produce one.
      FieldReference classNameLiteral = PhpPsiElementFactory.createFirstFromText(project,
                                                                                 FieldReference.class,
                                                                                 parameter.getText() + "::class");
      assert classNameLiteral != null;
      // The entire call is replaced, so "get_class($this->item)" becomes "$this->item::class".
      getClassCall.replace(classNameLiteral);
    }
  }
}
