/*
 * Quick fix applied to a `@var` doc tag that copies the tag's type onto the declared type of the
 * field or constant the tag documents. The display name shows the documented type and chooses
 * constant or field wording from the flag.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;

import org.jetbrains.annotations.NotNull;

public class PhpUpdateFieldTypeFromPhpDocQuickFix extends PsiUpdateModCommandQuickFix {
  private final String myDocTypePresentation;
  private final boolean myIsConstant;

  /**
   * The presentation string is used only for the displayed name; the fix itself reads the type
   * from the tag at apply time.
   */
  public PhpUpdateFieldTypeFromPhpDocQuickFix(@NotNull final String docTypePresentation, boolean isConstant) {
    myDocTypePresentation = docTypePresentation;
    myIsConstant = isConstant;
  }

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    // The flag is passed as 1 or 0 so the message format can choose between constant and field
    // wording.
    return PhpBundle.message("quickfix.phpdoc.update.field.type", myIsConstant ? 1 : 0, myDocTypePresentation);
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Applying the fix to any element other than a PhpDocParamTag leaves the code unchanged.
    PhpDocParamTag varTag = ObjectUtils.tryCast(element, PhpDocParamTag.class);
    if (varTag == null) {
      return;
    }

    // The field is found through PhpDocFieldTypeMismatchInspection, so the owner lookup stays the
    // same as in the inspection that reports this problem.
    final Field field = PhpDocFieldTypeMismatchInspection.getTagOwner(varTag);

    // The declared type is looked up as a preceding sibling of the field. When the field has no
    // declared type, the fix returns without adding one.
    final PhpFieldType actualType = PsiTreeUtil.getPrevSiblingOfType(field, PhpFieldType.class);
    if (actualType == null) {
      return;
    }
    actualType.update(varTag.getType());
  }
}
