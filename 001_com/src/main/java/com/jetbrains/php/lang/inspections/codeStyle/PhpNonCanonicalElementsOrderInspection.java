/*
 * Flags PHPDoc @property and @param tags whose parts are out of the usual type-then-variable
 * order. A @property tag with a value but no type child is reported without a fix. A @param tag is
 * reported, with a fix, when a variable precedes its first type. The fix moves the type elements
 * in front of the variable.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpNonCanonicalElementsOrderInspection extends PhpInspection {
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpFlipVariableAndTypeQuickFix.INSTANCE};

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpDocTag(PhpDocTag tag) {
        if (tag instanceof PhpDocPropertyTag) {
          PhpDocType type = PhpPsiUtil.getChildByCondition(tag, PhpDocType.INSTANCEOF);
          // For example, "@property $name" is reported, while a @property tag with an empty value
          // is not.
          if (type == null && !tag.getTagValue().isEmpty()) {
            holder.registerProblem(tag, PhpBundle.message("inspection.php.non.canonical.elements.order.description"));
          }
        }
        else if (tag instanceof PhpDocParamTag) {
          PhpDocVariable variable = null;
          // Children are scanned in order and the first type ends the scan: "@param $x int" is
          // reported, and "@param int $x" is not, because the type comes before any variable is
          // seen.
          for (PsiElement c = tag.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof PhpDocVariable) {
              variable = (PhpDocVariable)c;
            }
            else if (c instanceof PhpDocType) {
              if (variable != null) {
                holder.registerProblem(tag, PhpBundle.message("inspection.php.non.canonical.elements.order.description"), FIXES);
              }
              return;
            }
          }
        }
      }
    };
  }

  private static final class PhpFlipVariableAndTypeQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpFlipVariableAndTypeQuickFix INSTANCE = new PhpFlipVariableAndTypeQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.flip.variable.and.type.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The cast holds because only the @param branch registers FIXES, and it registers the
      // problem on the tag itself.
      PhpDocTag tag = (PhpDocTag)element;
      final PhpDocVariable variable = PhpPsiUtil.getChildByCondition(tag, PhpDocVariable.INSTANCEOF);
      final PhpDocType type = PhpPsiUtil.getChildByCondition(tag, PhpDocType.INSTANCEOF);
      // Called before the null check, so getLastType must accept a null type; it then returns
      // null.
      final PhpDocType last = getLastType(type);

      if (variable != null && type != null) {
        // Copies the run from the first to the last type, including anything lying between them,
        // in front of the variable, and only then deletes the originals. Deleting first would
        // leave nothing to copy.
        tag.addRangeBefore(type, last, variable);
        tag.deleteChildRange(type, last);
      }
    }

    private static PhpDocType getLastType(PhpDocType type) {
      PhpDocType last = type;
      // Scans to the tag's last child, so the last type may be any later sibling, not only the
      // neighbour of the first type.
      for (PsiElement c = type != null ? type.getNextSibling() : null; c != null; c = c.getNextSibling()) {
        if (c instanceof PhpDocType) {
          last = (PhpDocType)c;
        }
      }
      return last;
    }
  }
}
