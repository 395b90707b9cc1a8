package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpOverloadedMethods;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import java.util.HashSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpClass.
 */
public interface PhpClass extends PhpNamedElement, PhpAttributesOwner, PhpElementWithModifier {
  PhpClass[] EMPTY_ARRAY = new PhpClass[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpClass;

  Collection<Field> getFields();

  Field[] getOwnFields();

  Field[] getOwnFields(boolean dynamicFieldsOnlyFromConstructor);

  Collection<Method> getMethods();

  Method[] getOwnMethods();

  boolean hasMethodTags();

  boolean hasPropertyTags();

  boolean hasConstructorFields();

  @Nullable String getSuperName();

  String getSuperFQN();

  @Nullable PhpClass getSuperClass();

  Collection<PhpClass> getSuperClasses();

  boolean hasStaticMembers();

  String @NotNull [] getInterfaceNames();

  PhpClass[] getImplementedInterfaces();

  @NotNull Collection<PhpClass> getImplicitEnumInterfaces();

  boolean hasTraitUses();

  String @NotNull [] getTraitNames();

  PhpClass[] getTraits();

  String @NotNull [] getMixinNames();

  PhpClass[] getMixins();

  boolean hasGenericMixins();

  PhpClass[] getMixinsIncludingGeneric(String genericInstantiationType);

  @Nullable Method getConstructor();

  @Nullable Method getOwnConstructor();

  @Nullable Method findOwnMethodByName(@Nullable CharSequence name);

  PhpOverloadedMethods findOwnMethodsByName(@Nullable CharSequence name);

  Method findMethodByName(@Nullable CharSequence name);

  @Nullable Method findMethodByName(@Nullable CharSequence name, Collection<PhpClass> visited);

  @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name);

  @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name, HashSet<PhpClass> visited);

  boolean isAbstract();

  boolean isFinal();

  boolean isAnonymous();

  boolean isReadonly();

  boolean isInterface();

  boolean isTrait();

  boolean isEnum();

  @NotNull PhpType getBackedEnumType();

  PhpClass[] getSupers();

  boolean hasOwnStaticMembers();

  @NotNull ExtendsList getExtendsList();

  @NotNull ImplementsList getImplementsList();

  @NotNull Collection<PhpClass> getTypeAwareImplicitEnumInterfaces();

  @Nullable Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant);

  @Nullable Field findFieldByName(@Nullable CharSequence name, boolean findConstant);

  @NotNull String getPresentableFQN();

  Collection<PhpEnumCase> getEnumCases();

  /** Where a field that is not declared in the class body gets its value. */
  enum PhpDynamicFieldInitPlace {
    CONSTRUCTOR, PHPUNIT_SETUP, PHPUNIT_SETUP_BEFORE_CLASS, DYNAMIC
  }
}
