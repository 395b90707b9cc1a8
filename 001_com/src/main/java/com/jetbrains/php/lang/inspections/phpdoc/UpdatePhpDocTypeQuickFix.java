/*
 * Quick fix that rewrites the type in a PHPDoc tag to a given `PhpType`. The constructor computes
 * the display text once through `PhpDocUtil.getTypePresentation`, with an optional scope, and
 * `getName` shows that text. `applyFix` expects the problem element to be a `PhpDocType` nested in
 * a `PhpDocTag`. It hands the enclosing tag and the new type to `PhpTypeDeclarationImpl.update`.
 * The static `getName(String)` builds the same title from a presentation string without needing an
 * instance.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdatePhpDocTypeQuickFix extends PsiUpdateModCommandQuickFix {
  @NotNull private final PhpType myNewType;
  @NotNull private final String myNewTypePresentation;

  /**
   * The project and scope are used only to build the presentation text and are not stored.
   */
  public UpdatePhpDocTypeQuickFix(@NotNull PhpType newType,
                                  @NotNull Project project,
                                  @Nullable PhpPsiElement scope) {
    myNewType = newType;

    // The text is computed eagerly, so later calls to `getName` need neither the project nor the
    // scope; `scope` may be null.
    myNewTypePresentation = PhpDocUtil.getTypePresentation(project, newType, scope);
  }

  @Override
  @IntentionName
  public @NotNull String getName() {
    return getName(myNewTypePresentation);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("update.php.doc.type.family.name");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The problem must be registered on a doc type element nested in a tag; anything else fails
    // these asserts when assertions are enabled.
    PhpDocType docType = ObjectUtils.tryCast(element, PhpDocType.class);
    assert docType != null;
    PhpDocTag docTag = PhpPsiUtil.getParentOfClass(docType, PhpDocTag.class);
    assert docTag != null;

    // The whole enclosing tag is passed to the update rather than the type element alone.
    PhpTypeDeclarationImpl.update(docTag, myNewType);
  }

  /**
   * Static, so the same message can be built from a presentation string without creating a fix
   * instance.
   */
  public static @Nls @NotNull String getName(@NotNull String myNewTypePresentation) {
    return PhpBundle.message("update.php.doc.type.comment", myNewTypePresentation);
  }
}
