/*
 * Reports statements that consist of nothing but a semicolon, highlighted like unused code, with a
 * quick fix that deletes the statement. Empty statements directly under a control statement, else
 * or declare are left alone, because there the semicolon forms an empty body, as in while
 * (next());. As a cleanup tool it can also run during bulk code cleanup.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessarySemicolonInspection extends PhpInspection implements CleanupLocalInspectionTool {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStatement(Statement statement) {
        PsiElement firstChild = statement.getFirstChild();
        // The statement must have a single child, and that child must be the semicolon token.
        // Anything else, including a statement that merely ends in a semicolon, is skipped.
        if (firstChild != statement.getLastChild() || !PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.opSEMICOLON)) {
          return;
        }

        PsiElement parent = statement.getParent();
        if (parent instanceof ControlStatement || parent instanceof Else || parent instanceof Declare) {
          return;
        }

        holder.problem(statement, PhpBundle.message("inspection.php.unnecessary.semicolon.description"))
            .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
            .fix(new PhpDeleteElementQuickFix(statement, PhpBundle.message("remove.unnecessary.semicolon")))
            .register();
      }
    };
  }

}
