/*
 * Reports PHP files that lack a strict_types declare directive in their leading statement group,
 * when the project's language level supports scalar type hints. A file is checked only if nothing
 * comes before its opening tag except a shebang. The problem is attached to the opening tag, and a
 * single shared quick fix inserts declare(strict_types=1); right after it.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpMissingStrictTypesDeclarationInspection extends PhpInspection {
  /**
   * The fix has no state, so one instance serves every report.
   */
  private static final PhpAddStrictTypesDeclarationQuickFix QUICK_FIX = new PhpAddStrictTypesDeclarationQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        if (!PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(holder.getProject())) return;

        // The file's first child holds the opening tag and the statements that follow it,
        // including any declare directives.
        PsiElement groupStatement = file.getFirstChild();
        PsiElement phpOpeningTag = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.PHP_OPENING_TAG);
        if (phpOpeningTag == null) return;
        PsiElement prevSibling = phpOpeningTag.getPrevSibling();
        // Any other content before the opening tag, such as inline markup, makes the file exempt.
        if (prevSibling != null && !PhpAnnotatorVisitor.isShebang(prevSibling)) return;

        List<Declare> declares = PhpPsiUtil.getChildren(groupStatement, Declare.INSTANCEOF);
        // A strict_types directive in any declare of the group suppresses the report, whatever its
        // value.
        if (declares.stream().map(DeclareImpl::getStrictTypesDirective).anyMatch(Objects::nonNull)) return;

        holder.registerProblem(phpOpeningTag, PhpBundle.message("inspection.missing.strict.types.declaration"), QUICK_FIX);
      }
    };
  }

  private static final class PhpAddStrictTypesDeclarationQuickFix extends PsiUpdateModCommandQuickFix {

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.missing.strict.types.declaration.add.declaration");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement phpOpeningTag, @NotNull ModPsiUpdater updater) {
      Statement declare = PhpPsiElementFactory.createStatement(project, "declare(strict_types=1);");
      // The range starts at the sibling just before the parsed statement, so whatever was parsed
      // ahead of the declare is inserted along with it after the opening tag.
      phpOpeningTag.getParent().addRangeAfter(declare.getPrevSibling(), declare, phpOpeningTag);
    }
  }
}
