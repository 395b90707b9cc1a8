/*
 * Describes one branch of a catch clause: the types caught, the variable bound and which outcome
 * the branch stands for.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catch clause taken or not.
 */
public interface PhpCatchConditionInstruction extends PhpInstruction {
  @NotNull Collection<ClassReference> getExceptionTypes();

  /**
   * Null when the catch binds no variable.
   */
  @Nullable Variable getException();

  boolean getResult();
}
