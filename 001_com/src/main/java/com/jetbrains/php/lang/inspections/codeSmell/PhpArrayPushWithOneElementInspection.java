/*
 * Flags array_push calls that append exactly one value as a statement of their own, and offers to
 * rewrite them as `$arr[] = value;`. The visitor checks the argument count, any spread argument,
 * the statement shape and the function name before registering the problem. The quick fix builds
 * its assignment text once, at construction, and uses that text both for its label and for the
 * replacement.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayPushWithOneElementInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        PsiElement[] parameters = reference.getParameters();
        // Only the array plus one value qualifies; array_push($a, 1, 2) is skipped because one
        // append assignment cannot add two values.
        if (parameters.length != 2) return;

        // A spread second argument such as ...$items can add any number of elements, so it has no
        // single-append equivalent.
        if (PhpCodeInsightUtil.isUnpackedArgument(parameters[1])) return;

        // The call's result must be unused, so `$n = array_push($a, 1);` is not reported: the
        // assignment form would yield a different value.
        if (!isInsideSingleStatement(reference)) return;

        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "array_push")) return;

        holder.problem(reference, PhpBundle.message("inspection.message.array.push.with.single.element"))
          .fix(new PhpReplaceWithArrayAssignmentQuickFix(reference))
          .register();
      }
    };
  }

  /**
   * True only when the call is the first child of a Statement and the next non-whitespace sibling
   * is a semicolon that is also the statement's last child, i.e. the statement is exactly `call;`.
   */
  private static boolean isInsideSingleStatement(FunctionReference reference) {
    PsiElement parent = reference.getParent();
    if (parent instanceof Statement && parent.getFirstChild() == reference) {
      PsiElement semicolon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference, true);
      return PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON) && parent.getLastChild() == semicolon;
    }

    return false;
  }

  private static class PhpReplaceWithArrayAssignmentQuickFix extends PsiUpdateModCommandAction<FunctionReference> {
    private final String myAssignmentText;

    private PhpReplaceWithArrayAssignmentQuickFix(FunctionReference reference) {
      super(reference);
      // Computed from the reported call, so the label shown and the code inserted by invoke are
      // the same text; for example, array_push($list, $x + 1) gives "$list[] = $x + 1".
      myAssignmentText = buildText(reference);
    }

    private static String buildText(FunctionReference reference) {
      PsiElement[] parameters = reference.getParameters();
      return String.format("%s[] = %s", parameters[0].getText(), parameters[1].getText());
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull FunctionReference element) {
      return Presentation.of(PhpBundle.message("intention.family.name.replace.with", myAssignmentText));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull FunctionReference functionReference, @NotNull ModPsiUpdater updater) {
      // Only the call is replaced; the statement's own semicolon stays, producing `$list[] = $x +
      // 1;`.
      functionReference.replace(PhpPsiElementFactory.createPhpPsiFromText(context.project(), AssignmentExpression.class, myAssignmentText));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.array.assignment");
    }

  }

}
