/*
 * Reports a chain of nested global dirname calls that could be written as one dirname call with a
 * levels argument, for PHP 7.0 and later, where dirname takes that argument. The visitor checks
 * each function call and skips any call that sits inside another dirname call within the same
 * statement. For the rest it asks getDirNameInfo to walk inward through the chain, summing levels
 * until it reaches the first argument that is not a dirname call. When the summed depth differs
 * from the outer call's own levels, the problem is put on the call's name, with a quick fix that
 * swaps the whole outer call for the prebuilt text.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNestedDirNameCallsCanBeReplacedWithLevelParameterInspection extends PhpInspection {

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP700;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // The nearest enclosing function call, searched only up to the surrounding statement; if
        // it is a dirname call, this one is an inner link of a chain that the outermost call
        // already reports.
        PsiElement parentCall = PhpPsiUtil.getParentByCondition(reference, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
        if (parentCall != null && isDirCall(parentCall)) {
          return; //don't report for inner calls because we report at top-most call
        }

        DirnameInfo info = getDirNameInfo(reference);
        // No chain, a non-literal level or a depth of zero or less leaves nothing to report; a
        // lone call such as dirname($p, 3) has depth 3, equal to its own levels, so it is skipped
        // as well.
        if (info == null || info.myDepth <= 0 || info.myDepth == getLevels(reference)) {
          return;
        }

        // For dirname(dirname(__FILE__)) this builds "dirname(__FILE__, 2)".
        String dirnameText = String.format("dirname(%s, %d)", info.myArgument.getText(), info.myDepth);
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }

        holder.registerProblem(nameNode.getPsi(),
                               PhpBundle.message("inspection.message.can.be.replaced.with", dirnameText),
                               new PhpReplaceWithDirNameCallQuickFix(dirnameText));
      }
    };
  }

  /**
   * Recursive: a dirname call adds its own levels to whatever its first argument yields, and the
   * first argument that is not a dirname call becomes myArgument, so dirname(dirname($p), 2) gives
   * 2 + 1 = 3 with $p. Returns null for a non-dirname element, a call with no arguments, or a
   * levels text that is not an integer literal.
   */
  private static @Nullable DirnameInfo getDirNameInfo(@NotNull PsiElement reference) {
    if (reference instanceof FunctionReference && isDirCall(reference)) {
      PsiElement parameter = ((FunctionReference)reference).getParameter(0);
      if (parameter == null) {
        return null;
      }

      int levels = getLevels(((FunctionReference)reference));
      if (levels < 0) {
        return null;
      }

      DirnameInfo info = getDirNameInfo(parameter);
      return info != null ? new DirnameInfo(levels + info.myDepth, info.myArgument) : new DirnameInfo(levels, parameter);
    }
    return null;
  }

  /**
   * A missing second argument counts as one level, as in PHP; any text that does not parse as an
   * int, such as a variable, yields -1.
   */
  private static int getLevels(FunctionReference reference) {
    PsiElement levelsArgument = reference.getParameter(1);
    return levelsArgument != null ? StringUtil.parseInt(levelsArgument.getText(), -1) : 1;
  }

  private static final class DirnameInfo {
    private final int myDepth;
    private final @NotNull PsiElement myArgument;

    private DirnameInfo(int depth, @NotNull PsiElement argument) {
      myDepth = depth;
      myArgument = argument;
    }
  }

  /**
   * Method calls are excluded, so $obj->dirname() never counts as a link in the chain.
   */
  private static boolean isDirCall(@NotNull PsiElement reference) {
    return reference instanceof FunctionReference &&
           !(reference instanceof MethodReference) &&
           PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)reference, "dirname");
  }

  private static final class PhpReplaceWithDirNameCallQuickFix extends PsiUpdateModCommandQuickFix {

    private final String myDirnameText;

    private PhpReplaceWithDirNameCallQuickFix(String dirnameText) {
      myDirnameText = dirnameText;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.dirname.call");
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("php.replace.with", myDirnameText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // element is the reported name node, so its parent is the outer call that gets replaced.
      element.getParent().replace(PhpPsiElementFactory.createFunctionReference(project, myDirnameText));
    }
  }
}
