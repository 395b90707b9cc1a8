/*
 * Inspection that reports a type repeated inside a single @param, @return or @property tag. The
 * fix deletes the flagged type, with DOC_PIPE given as the union separator. checkTag compares
 * every pair of type children in a tag. Two types count as duplicates when their resolved PhpType,
 * attribute-list text and quoted-literal text all match. Only the later occurrence of each pair is
 * reported, so the first one survives the fix.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpDocDuplicateTypeInspection extends PhpInspection {
  /**
   * One fix instance is shared by every registered problem.
   */
  static final LocalQuickFix REMOVE_PHP_DOC_REDUNDANT_TYPE_FIX = new RemovePhpDocRedundantTypeQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocTag(PhpDocTag tag) {
        if (tag instanceof PhpDocParamTag || tag instanceof PhpDocReturnTag || tag instanceof PhpDocPropertyTag) {
          checkTag(tag, holder);
        }
      }
    };
  }

  private static void checkTag(final PhpDocTag tag, final ProblemsHolder holder) {
    @NotNull List<PhpDocType> children = PhpPsiUtil.getChildren(tag, PhpDocType.INSTANCEOF);
    // Each type from the last down to index 1 is compared with all earlier ones, stopping at the
    // first match so it is reported once; for int|string|int, i=2 matches j=0 and only the third
    // type is flagged, while for int|int|int the second and third are flagged.
    for (int i = children.size() - 1; i > 0; i--) {
      PhpDocType f = children.get(i);
      final PhpType fType = f.getType();
      for (int j = i - 1; j >= 0; j--) {
        PhpDocType s = children.get(j);
        final PhpType sType = s.getType();
        // Types whose PhpType is equal are still treated as distinct when their attribute-list
        // text or quoted literal text differs.
        if (fType.equals(sType)
            && getAttributeListText(f).equals(getAttributeListText(s))
            && getStringLiteralText(f).equals(getStringLiteralText(s))) {
          holder
            .registerProblem(
              f,
              PhpBundle.message("inspection.duplicate.phpdoc.type.problem", f.getText()),
              REMOVE_PHP_DOC_REDUNDANT_TYPE_FIX);
          break;
        }
      }
    }
  }

  /**
   * Only text that is a quoted string as a whole is returned; any other type yields "", so two
   * non-literal types always agree on this check.
   */
  private static @NotNull String getStringLiteralText(final PhpDocType type) {
    final String text = type.getText();
    return StringUtil.isQuotedString(text) ? text : "";
  }

  /**
   * A type without an attribute list yields "", so two such types agree on this check.
   */
  private static @NotNull String getAttributeListText(final PhpDocType docType) {
    final PsiElement attributeList = PhpPsiUtil.getChildOfType(docType, PhpDocElementTypes.phpDocAttributeList);
    return attributeList != null ? attributeList.getText() : "";
  }

  public static class RemovePhpDocRedundantTypeQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.duplicate.phpdoc.type.fix");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement phpDocTag, @NotNull ModPsiUpdater updater) {
      PhpCodeEditUtil.removeStatementWithDelivery(phpDocTag, PhpDocTokenTypes.DOC_PIPE);
    }
  }
}
