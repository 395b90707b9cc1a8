/*
 * Runs after a class or type name is completed, on top of the base reference insert handler. It
 * finds the enclosing type declaration and decides whether to add a trailing space. For typed
 * class properties, it may also make the type nullable. Nullability comes through a `?` prefix
 * when the project's language level has no union types and the type names exactly one class.
 * Otherwise a `null` type reference is added.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * @see PhpReferenceInsertHandler
 */
public final class PhpTypeReferenceInsertHandler extends PhpReferenceInsertHandler {
  @NotNull
  private static final PhpTypeReferenceInsertHandler INSTANCE = new PhpTypeReferenceInsertHandler();

  @NotNull
  public static PhpTypeReferenceInsertHandler getInstance() {
    return INSTANCE;
  }

  private PhpTypeReferenceInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    // The base handler inserts the reference first; the later steps read the resulting PSI at the
    // completion start offset.
    super.handleInsert(context, lookupElement);
    PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
    // Climbs from the completed element to an enclosing type declaration; typeHint is null when
    // there is none.
    PhpTypeDeclarationImpl typeHint =
      (PhpTypeDeclarationImpl)PhpPsiUtil.getParentByCondition(element, false, PhpTypeDeclarationImpl.class::isInstance, Statement.INSTANCEOF);
    Project project = context.getProject();
    boolean isUnionTypesAllowed = PhpLanguageFeature.UNION_TYPES.isSupported(project);
    // No declaration and no union types means nothing can follow the name, so a space is added.
    if (typeHint == null && !isUnionTypesAllowed) {
      PhpSymbolInsertHandler.SPACE.handleInsert(context, lookupElement);
    }
    else {
      // When union types are allowed this is false without calling isStandaloneType, so a null
      // typeHint never reaches it.
      boolean isTypeHintCannotBeExpandedToUnion = !isUnionTypesAllowed && isStandaloneType(typeHint);
      if (isTypeHintCannotBeExpandedToUnion && shouldInsertSpaceAfterTypeHint(project, typeHint)) {
        PhpSymbolInsertHandler.SPACE.handleInsert(context, lookupElement);
      }
      // A null typeHint fails this instanceof, so the rest is skipped.
      if (typeHint instanceof PhpFieldType && PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) {
        boolean isDeclarationContainsNullExplicitlyOrImplicitly = typeHint.isNullable() || typeHint.findNullReference() != null;
        if (!isDeclarationContainsNullExplicitlyOrImplicitly) {
          Collection<Field> classFields = PhpPsiUtil.getChildren(typeHint.getParent(), Field.INSTANCEOF);
          // Any sibling Field whose default value PhpLangUtil.isNull accepts triggers the change.
          // Example: `private Foo $a = null;` becomes `?Foo` before union types, and gets a `null`
          // reference added once they are supported.
          if (ContainerUtil.exists(classFields, f -> PhpLangUtil.isNull(f.getDefaultValue()))) {
            if (isTypeHintCannotBeExpandedToUnion) {
              // The `?` goes at the declaration's start offset, before the completed name. It is
              // inserted after the space, which was added at the caret.
              context.getDocument().insertString(typeHint.getTextOffset(), "?");
            }
            else {
              typeHint.addTypeReference("null");
            }
          }
        }
      }
    }
  }

  private static boolean shouldInsertSpaceAfterTypeHint(@NotNull Project project, @NotNull PhpTypeDeclaration typeHint) {
    // Spaces are added after property types only when typed properties are supported, and always
    // after parameter types.
    return typeHint instanceof PhpFieldType && PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project) ||
           typeHint instanceof PhpParameterType;
  }

  private static boolean isStandaloneType(@NotNull PhpTypeDeclaration typeDeclaration) {
    // Exactly one class reference; a declaration that already names several references does not
    // count as standalone.
    return typeDeclaration.getClassReferences().size() == 1;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
