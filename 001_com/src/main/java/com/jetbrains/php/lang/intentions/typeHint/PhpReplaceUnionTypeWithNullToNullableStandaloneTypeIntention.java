/*
 * Offers the reverse rewrite, turning a two-member union with null such as Foo|null into ?Foo,
 * when the project supports union types. getPresentation accepts only declarations without
 * nullable notation that have exactly two references, one of them null. invoke first deletes the
 * null member together with its bar separator, then prepends a ? token. Both titles come from one
 * bundle message.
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceUnionTypeWithNullToNullableStandaloneTypeIntention extends PsiUpdateModCommandAction<PhpTypeDeclarationImpl> {

  public PhpReplaceUnionTypeWithNullToNullableStandaloneTypeIntention() {
    super(PhpTypeDeclarationImpl.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpTypeDeclarationImpl typeDeclaration) {
    if (!PhpLanguageFeature.UNION_TYPES.isSupported(context.project())) {
      return null;
    }

    // A union of exactly two references, one of them null, is required; Foo|Bar|null has three
    // references and is rejected, because dropping null would still leave a union.
    if (!typeDeclaration.isNullable() && typeDeclaration.getClassReferences().size() == 2 && typeDeclaration.findNullReference() != null) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclarationImpl typeDeclaration, @NotNull ModPsiUpdater updater) {
    // The null reference is removed along with an adjacent | token, so Foo|null shrinks to Foo
    // rather than leaving a dangling separator.
    PhpCodeEditUtil.removeStatementWithDelivery(typeDeclaration.findNullReference(), PhpTokenTypes.opBIT_OR);
    // This runs after the removal, so the ? goes before whichever child is first once null is
    // gone; for null|Foo that child is Foo, which yields ?Foo.
    typeDeclaration.addBefore(PhpPsiElementFactory.createQuest(context.project()), typeDeclaration.getFirstChild());
  }

  @IntentionFamilyName
  @Override
  public @NotNull String getFamilyName() {
    return getTitle();
  }

  @IntentionName
  @IntentionFamilyName
  public static @NotNull String getTitle() {
    return PhpBundle.message("intention.name.replace.null.as.part.union.type.with.nullable.notation");
  }
}
