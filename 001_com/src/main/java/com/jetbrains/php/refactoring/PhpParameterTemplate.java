package com.jetbrains.php.refactoring;

import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.Nullable;

/**
 * A parameter a refactoring is about to write: its name (without the dollar), type text, initializer and modifiers,
 * as PhpFunctionCodeGenerator renders them.
 */
public interface PhpParameterTemplate {
  CharSequence getName();

  /**
   * Null when the parameter has no declared type.
   */
  @Nullable
  CharSequence getTypeText();

  /**
   * Null when the parameter has no initializer.
   */
  @Nullable
  CharSequence getInitializer();

  boolean isPassByRef();

  boolean isVariadic();

  /** The text shown for the parameter in previews. */
  String getParameterPreviewText();

  /** The value callers pass for a parameter they did not pass before. */
  @Nullable
  String getDefaultValue();

  /** Whether the parameter must be given a value where it is introduced. */
  boolean shouldBeInitialized();

  /** Brings a written parameter in line with this template. */
  void updateParameter(Parameter parameter);
}
