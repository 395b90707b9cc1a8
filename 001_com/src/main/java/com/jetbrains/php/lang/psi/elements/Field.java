package com.jetbrains.php.lang.psi.elements;

import java.util.Collections;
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
public interface Field extends PhpClassMember, PhpTypedElement, PhpAttributesOwner, PhpTypeDeclarationOwner<PhpTypeDeclaration> {
  Field[] EMPTY_ARRAY = new Field[0];
  /**
   * Zero reuses EMPTY_ARRAY, so every empty result shares one instance; count 3 gives new
   * Field[3].
   */
  ArrayFactory<Field> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new Field[count];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Field;

  /**
   * Read from the modifier, as isStatic and isAbstract below are, so all three agree with
   * getModifier().
   */
  default boolean isFinal() {
    return getModifier().isFinal();
  }

  /** A field with no { get; set; } block answers false. */
  default boolean hasPropertyHooksContainer() {
    return false;
  }

  /**
   * Fields and class constants share this type; this flag tells them apart, matching
   * findFieldByName's findConstant.
   */
  boolean isConstant();

  default boolean isStatic() {
    return getModifier().isStatic();
  }

  /** Whether the field is declared readonly; one that cannot be (a PhpDoc property) is not. */
  default boolean isReadonly() {
    return false;
  }

  PsiElement getDefaultValue();

  String getDefaultValuePresentation();

  /** The declaration list the field stands in; a field declared elsewhere (a PhpDoc property) has none. */
  default PhpClassFieldsList getParentList() {
    return null;
  }

  default List<PhpPropertyHook> getPropertyHooksList() {
    // An immutable empty list; callers must not add to it.
    return Collections.emptyList();
  }

  default boolean isAbstract() {
    return getModifier().isAbstract();
  }

  /** A field with no property hooks to compute it answers false. */
  default boolean isVirtualProperty() {
    return false;
  }

  /** A field with no set-operation modifier (such as private(set)) answers false. */
  default boolean isPropertyWithAsymmetricVisibility() {
    return false;
  }
}
