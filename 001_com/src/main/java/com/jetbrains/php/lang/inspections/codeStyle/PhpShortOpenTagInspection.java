/*
 * Reports every PHP opening tag written in the short form "<?" and offers one fix that rewrites
 * all of them in the file to "<?php". The reporting visitor and the quick fix find tags the same
 * way: both call the shared collector with a condition that matches an opening-tag token whose
 * text is exactly "<?". The collector walks down from the file's first child and descends only
 * into Statement elements. Under PHP 8 the problem is raised as an error.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpShortOpenTagInspection extends PhpInspection{
  /**
   * The fix class has no fields, so one instance is shared by every reported tag.
   */
  private static final LocalQuickFix QUICK_FIX = new PhpReplaceShortTagWithPhpTagQuickFix();

  @NotNull
  public static Collection<PsiElement> collectOpenTagsByCondition(@Nullable PsiFile file, @NotNull Condition<PsiElement> condition) {
    // The search starts below the file's first child, not the file itself. A null file, or a file
    // with no children, returns an empty immutable list.
    PsiElement groupStatement = file != null ? file.getFirstChild() : null;
    if (groupStatement == null) return Collections.emptyList();
    List<PsiElement> result = new SmartList<>();
    collectOpenTagsByCondition(groupStatement, result, condition);

    return result;
  }

  private static void collectOpenTagsByCondition(@NotNull PsiElement statement,
                                                 Collection<PsiElement> result,
                                                 Condition<PsiElement> condition) {
    // Direct children are visited in document order. A matching child is added and not searched
    // further. A non-matching Statement is searched recursively, and any other element is skipped,
    // so tags nested under non-Statement elements are never found.
    for (PsiElement child = statement.getFirstChild(); child !=null; child = child.getNextSibling()) {
      if (condition.value(child)) {
        result.add(child);
      }
      else if (child instanceof Statement) {
        collectOpenTagsByCondition(child, result, condition);
      }
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        // Because the text must equal "<?" exactly, full "<?php" tags never match. Each short tag
        // gets its own problem entry, all sharing the same fix.
        collectOpenTagsByCondition(file, child -> PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_OPENING_TAG) && child.textMatches("<?"))
          .forEach(tag -> holder.registerProblem(tag, PhpBundle.message("inspection.php.short.open.tag.description"), QUICK_FIX));
      }
    };
  }

  @Override
  protected @Nullable ProblemHighlightType getPhp8CustomSeverity() {
    // When the inspection runs against PHP 8 it reports the problem as an error rather than at its
    // usual level.
    return ProblemHighlightType.ERROR;
  }

  private static class PhpReplaceShortTagWithPhpTagQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("replace.all.occurrences.with.php");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The replacement tag is built once before the loop, not once per tag.
      PsiElement openingTag = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.PHP_OPENING_TAG, "<?php");
      // The element the fix was invoked on is used only to reach its file. Every short tag in that
      // file is collected again and replaced, so one use of the fix clears them all.
      collectOpenTagsByCondition(element.getContainingFile(), child -> PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_OPENING_TAG) && child.textMatches("<?"))
        .forEach(tag -> tag.replace(openingTag));
    }
  }
}
