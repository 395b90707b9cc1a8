package com.jetbrains.php.refactoring;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function a refactoring is about to write, as PhpFunctionCodeGenerator renders it: visibility, static, name,
 * parameters, return type and body.
 */
public interface PhpFunctionTemplate<P extends PhpParameterTemplate> {
  @NotNull
  String getName();

  @NotNull
  List<P> getParameters();

  /** Null writes no visibility (a plain function). */
  @Nullable
  PhpModifier.Access getVisibility();

  boolean isDeclareStatic();

  /**
   * When true, the parameter list is written with a comma after its last parameter.
   */
  boolean useTrailingCommaInParametersList();

  @NotNull
  String getFunctionBody();

  /** An empty text writes no return type. */
  @NotNull
  String getReturnType();
}
