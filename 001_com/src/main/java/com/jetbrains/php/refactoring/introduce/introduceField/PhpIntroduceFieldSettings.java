package com.jetbrains.php.refactoring.introduce.introduceField;

import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

/** Introduce field: the field's visibility, whether it is static, and where it gets its value. */
public interface PhpIntroduceFieldSettings extends PhpIntroduceBaseSettings {
  /** Where the new field is given its value. */
  enum InitPlace {
    FIELD_DECLARATION, CONSTRUCTOR, SET_UP, CURRENT_METHOD
  }

  PhpModifier.Access getAccess();

  InitPlace getInitPlace();

  boolean isStatic();

  /** Whether a reference inside a string is embedded in the string rather than concatenated. */
  boolean isEmbedVariable();
}
