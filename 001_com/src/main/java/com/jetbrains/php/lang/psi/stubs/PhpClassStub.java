/*
 * Describes what a class, interface, trait or enum stub answers without its tree. Supertypes,
 * traits and mixins come back as name strings, and the kind and modifier flags as booleans. It
 * also gives the namespace name, an enum's backing type and the fields assigned without a
 * declaration. Each such field is held in the nested PhpConstructorFieldStubData.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a class, interface, trait or enum.
 */
public interface PhpClassStub extends PhpNamedTypedStub<PhpClass>, PhpDeprecationInfoOwnerStub {
  String getSuperclass();

  String[] getInterfaces();

  String[] getTraits();

  String[] getMixins();

  boolean isInterface();

  boolean isTrait();

  boolean isEnum();

  boolean isAbstract();

  boolean isReadonly();

  boolean isFinal();

  boolean hasOwnStaticMembers();

  boolean hasMethodTags();

  boolean hasPropertyTags();

  boolean hasConstructorFields();

  /**
   * Each entry is the immutable holder below, while hasConstructorFields answers as a separate
   * flag.
   */
  PhpConstructorFieldStubData[] getConstructionFieldsStubData();

  boolean hasTraitUses();

  String getNamespaceName();

  @NotNull PhpType getBackedEnumType();

  /** A field that the constructor (or a test set-up) assigns without declaring it. */
  final class PhpConstructorFieldStubData {
    private final String myName;
    private final PhpType myType;
    private final TextRange myRange;
    private final boolean myDynamic;
    private final PhpClass.PhpDynamicFieldInitPlace myInitPlace;

    /**
     * Only stores the five values as given. Nothing is checked, so the type, range and init place
     * may be null if a caller passes null.
     */
    public PhpConstructorFieldStubData(String name, PhpType type, TextRange range, boolean dynamic, PhpClass.PhpDynamicFieldInitPlace initPlace) {
      myName = name;
      myType = type;
      myRange = range;
      myDynamic = dynamic;
      myInitPlace = initPlace;
    }

    public String getName() {
      return myName;
    }

    public PhpType getType() {
      return myType;
    }

    public TextRange getRange() {
      return myRange;
    }

    public boolean isDynamic() {
      return myDynamic;
    }

    public PhpClass.PhpDynamicFieldInitPlace getInitPlace() {
      return myInitPlace;
    }
  }
}
