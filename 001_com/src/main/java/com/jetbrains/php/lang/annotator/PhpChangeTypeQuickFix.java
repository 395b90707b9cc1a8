package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Quick fix that modifies, or removes iff {@link PhpChangeTypeQuickFix#myNewTypePresentation} is null, the {@link ClassReference}
 * of a type declaration, keeping the matching doc types of the declaration's doc tag in sync.
 */
public class PhpChangeTypeQuickFix extends PsiUpdateModCommandAction<ClassReference> {

  /**
   * Holds the new type, or null if the type should be removed.
   */
  private final @Nullable String myNewTypePresentation;

  /**
   * Taken from the reference text when the fix is built, so later edits to the element do not
   * change the title or which doc entry gets matched.
   */
  private final @NotNull String myOldTypePresentation;

  public PhpChangeTypeQuickFix(@NotNull ClassReference currentType, @Nullable String newTypePresentation) {
    super(currentType);
    myNewTypePresentation = newTypePresentation;
    myOldTypePresentation = currentType.getText();
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull ClassReference element) {
    return Presentation.of(myNewTypePresentation == null ? PhpBundle.message("quickfix.remove.type", myOldTypePresentation)
                                                         : PhpBundle.message("quickfix.change.type", myNewTypePresentation));
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.change.type.declaration.family");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull ClassReference startElement, @NotNull ModPsiUpdater updater) {
    // Searching starts at the reference itself (strict is false), so a reference that is itself
    // the declaration is found too.
    PhpTypeDeclarationImpl typeDeclaration = PhpPsiUtil.getParentOfClass(startElement, false, PhpTypeDeclarationImpl.class);
    // A reference outside any type declaration has no doc tag to keep in sync, so nothing is
    // changed at all.
    if (typeDeclaration == null) return;

    if (myNewTypePresentation != null) {
      // The doc tag is updated first, while the old type text can still be matched by name, and
      // only then is the reference replaced.
      replaceDocType(typeDeclaration, myOldTypePresentation, myNewTypePresentation);
      startElement.replace(PhpPsiElementFactory.createClassReference(context.project(), myNewTypePresentation));
    }
    else {
      removeDocType(typeDeclaration, myOldTypePresentation);
      // Removal goes through the union-type helper instead of a plain delete, so the neighbouring
      // union separator is handled along with the reference.
      PhpAnnotatorVisitor.PhpRemoveUnionTypeReference.removeClassReference(startElement);
    }
  }

  /**
   * If the doc types already contain {@code newType}, the {@code oldType} entry is removed;
   * otherwise the first {@code oldType} entry is replaced with {@code newType}.
   */
  private static void replaceDocType(@NotNull PhpTypeDeclarationImpl typeDeclaration, @NotNull String oldType, @NotNull String newType) {
    Collection<PhpDocType> docTypes = getDocTypes(typeDeclaration);

    // Names are compared ignoring case, as PHP class names are, so "Foo" and "foo" count as the
    // same type.
    boolean alreadyContainsNewType = ContainerUtil.exists(docTypes, docType -> newType.equalsIgnoreCase(docType.getName()));

    if (alreadyContainsNewType) {
      // Replacing the entry here would list the new type twice, so the old entry is dropped
      // instead. With "@var A|B", changing A to B gives "@var B".
      removeFromDocTypes(docTypes, oldType);
    }
    else {
      // Only the first matching entry changes; if the old type is absent, or there is no doc tag,
      // the doc is left as it is.
      docTypes
        .stream()
        .filter(type -> oldType.equalsIgnoreCase(type.getName()))
        .findFirst()
        .ifPresent(docType -> docType.replace(PhpPsiElementFactory.createPhpDocType(typeDeclaration.getProject(), newType)));
    }
  }

  /**
   * Removes the {@code type} entry from the doc types of the declaration's doc tag.
   */
  private static void removeDocType(@NotNull PhpTypeDeclarationImpl typeDeclaration, @NotNull String type) {
    Collection<PhpDocType> docTypes = getDocTypes(typeDeclaration);

    removeFromDocTypes(docTypes, type);
  }

  /**
   * Removes the first entry of {@code docTypes} whose name equals {@code type} ignoring case, together with its adjoining pipe.
   */
  private static void removeFromDocTypes(Collection<PhpDocType> docTypes, @NotNull String type) {
    docTypes
      .stream()
      .filter(it -> type.equalsIgnoreCase(it.getName()))
      .findFirst()
      .ifPresent(docTypeToRemove -> PhpCodeEditUtil.removeStatementWithDelivery(docTypeToRemove, PhpDocTokenTypes.DOC_PIPE));
  }

  /**
   * @return the {@link PhpDocType} children of the declaration's doc tag, or an empty collection if there is no doc tag.
   */
  private static @NotNull Collection<PhpDocType> getDocTypes(@NotNull PhpTypeDeclarationImpl typeDeclaration) {
    // A declaration without a doc tag yields an empty list, which makes the replace and remove
    // steps do nothing.
    return Optional.ofNullable(typeDeclaration.getDocTag())
                   .map(docTag -> PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class))
                   .orElse(Collections.emptyList());
  }
}
