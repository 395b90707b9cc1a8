package com.jetbrains.php.lang.psi.elements;

import com.intellij.util.ArrayFactory;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: Field.
 */
public interface Field extends PhpClassMember, PhpTypedElement, PhpAttributesOwner, PhpTypeDeclarationOwner<PhpFieldType> {
  Field[] EMPTY_ARRAY = new Field[0];
  ArrayFactory<Field> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new Field[count];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Field;

  @NotNull PhpType getDeclaredType();

  boolean isFinal();

  boolean hasPropertyHooksContainer();

  boolean isConstant();

  boolean isReadonly();

  PsiElement getDefaultValue();

  String getDefaultValuePresentation();

  PhpClassFieldsList getParentList();

  @NotNull PhpType getDocType();

  Collection<PhpDocTag> getDocTags();

  boolean updateType(@NotNull PhpType newType);

  List<PhpPropertyHook> getPropertyHooksList();

  boolean isAbstract();

  boolean isVirtualProperty();

  boolean isPropertyWithAsymmetricVisibility();
}
