package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

import org.jetbrains.annotations.Nullable;

/** Introduce constant: where the constant goes, its visibility (class constants) and whether it is written with define(). */
public interface PhpIntroduceConstantSettings extends PhpIntroduceBaseSettings {
  /** The class, namespace or file the constant is declared in. */
  PsiElement getScope();

  /**
   * The constant's visibility, or null.
   */
  @Nullable
  PhpModifier.Access getAccess();

  /**
   * True when the constant is written as a define() call.
   */
  boolean isDefineSyntax();

  /** The class the constant is moved to afterwards, or null to keep it in the scope. */
  default @Nullable String getTargetClassFqn() {
    // By default the constant is not moved.
    return null;
  }
}
