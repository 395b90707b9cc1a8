/*
 * Offers to rewrite a single nullable type such as ?Foo as a union with an explicit null, when the
 * project's language level supports union types. getPresentation decides whether the action
 * appears. invoke hands the rewrite to a helper on the annotator visitor. The family name and
 * title come from one bundle message.
 */
package com.jetbrains.php.lang.intentions.typeHint;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceNullableStandaloneTypeToUnionTypeWithNullIntention extends PsiUpdateModCommandAction<PhpTypeDeclarationImpl> {

  public PhpReplaceNullableStandaloneTypeToUnionTypeWithNullIntention() {
    super(PhpTypeDeclarationImpl.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpTypeDeclarationImpl typeDeclaration) {
    // If the project's configured PHP level lacks union types, returning null hides the action
    // entirely.
    if (!PhpLanguageFeature.UNION_TYPES.isSupported(context.project())) {
      return null;
    }

    // All three checks must pass: the declaration uses nullable notation, names exactly one type,
    // and has no explicit null yet; ?Foo passes, while Foo|null fails the first check.
    if (typeDeclaration.isNullable() && typeDeclaration.getClassReferences().size() == 1 && typeDeclaration.findNullReference() == null) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclarationImpl typeDeclaration, @NotNull ModPsiUpdater updater) {
    // The declaration's first child is passed as the nullable-notation element that the helper
    // replaces with a null member of the union.
    PhpAnnotatorVisitor.PhpReplaceNullableNotationWithNullAsPartOfUnionType.replaceNullableNotationWithNullReference(typeDeclaration, typeDeclaration.getFirstChild());
  }

  @IntentionFamilyName
  @Override
  public @NotNull String getFamilyName() {
    // The family name and the action title are one bundle message, so the text shown by
    // getPresentation matches getTitle.
    return getTitle();
  }

  @IntentionName
  @IntentionFamilyName
  public static @NotNull String getTitle() {
    return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
  }
}
