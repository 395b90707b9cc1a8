package com.jetbrains.php.refactoring.introduce.introduceField;

import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

/** Introduce field: the field's visibility, whether it is static, and where it gets its value. */
public interface PhpIntroduceFieldSettings extends PhpIntroduceBaseSettings {
  /** Where the new field is given its value. */
  enum InitPlace {
    FIELD_DECLARATION, CONSTRUCTOR, SET_UP, CURRENT_METHOD;

    /** The place of that name (as toString writes it); null for none or an unknown name. */
    public static InitPlace fromString(String name) {
      if (name == null) return null;
      for (InitPlace place : values()) {
        // The enum does not override toString, so this compares with the constant's name, such as
        // "SET_UP", case-sensitively.
        if (place.toString().equals(name)) return place;
      }
      return null;
    }
  }

  PhpModifier.Access getAccess();

  InitPlace getInitPlace();

  boolean isStatic();

  /** Whether a reference inside a string is embedded in the string rather than concatenated. */
  boolean isEmbedVariable();
}
