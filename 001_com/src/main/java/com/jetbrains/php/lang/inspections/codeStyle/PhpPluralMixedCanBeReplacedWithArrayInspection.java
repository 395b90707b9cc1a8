/*
 * Flags PHPDoc types written as a plural of mixed and offers to replace them with array. A visitor
 * checks each doc type that holds exactly one type. When it matches, it registers a problem with a
 * quick fix that already carries the replacement text, so the fix only has to swap the element.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpPluralMixedCanBeReplacedWithArrayInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder,
                                                 boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocType(PhpDocType docType) {
        // getOnlyItem yields null unless the doc type resolves to exactly one type, so multi-type
        // entries are never reported.
        final String type = ContainerUtil.getOnlyItem(docType.getType().getTypes());
        if (type != null) {
          final int dimension = PhpType.getPluralDimension(type);
          if (dimension > 0 && PhpType.isMixedType(PhpType.unpluralize(type, dimension))) {
            // One plural level is absorbed by array itself: mixed[] has dimension 1 and gives
            // pluralise("array", 0), while mixed[][] has dimension 2 and gives pluralise("array",
            // 1).
            final String arrayToReplace = PhpType.pluralise("array", dimension - 1);
            holder.registerProblem(docType, PhpBundle.message("inspection.message.can.be.replaced.with", arrayToReplace),
                                   new PhpReplaceWithArrayDocTypeQuickFix(arrayToReplace));
          }
        }
      }
    };
  }

  private static class PhpReplaceWithArrayDocTypeQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myDocType;

    private PhpReplaceWithArrayDocTypeQuickFix(String docType) {
      myDocType = docType;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.with", myDocType);
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement element,
                            @NotNull ModPsiUpdater updater) {
      // Replaces the whole reported doc type element with one parsed from the stored replacement
      // text.
      element.replace(PhpPsiElementFactory.createPhpDocType(project, myDocType));
    }
  }
}
