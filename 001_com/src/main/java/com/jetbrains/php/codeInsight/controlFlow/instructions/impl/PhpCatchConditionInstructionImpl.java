/*
 * Models one outcome of a catch clause's type test as a linear instruction. It holds the caught
 * class references, the catch variable and a boolean result. Processors receive it through
 * processCatchConditionInstruction. toString renders it as "CATCH CONDITION (result, name
 * instanceof A|B)" for debugging.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpCatchConditionInstruction
 */
public class PhpCatchConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCatchConditionInstruction {
  private final Collection<ClassReference> myExceptionTypes;
  private final Variable myException;
  /**
   * The boolean outcome this instruction stands for, as given to the constructor; getResult
   * reports it and toString prints it first.
   */
  private final boolean myResult;

  public PhpCatchConditionInstructionImpl(@NotNull Collection<ClassReference> exceptionTypes,
                                          @Nullable Variable exception,
                                          boolean result) {
    // The catch variable doubles as the instruction's anchor and may be null.
    super(exception);
    myExceptionTypes = exceptionTypes;
    myException = exception;
    myResult = result;
  }

  @NotNull
  @Override
  public Collection<ClassReference> getExceptionTypes() {
    return myExceptionTypes;
  }

  @Nullable
  @Override
  public Variable getException() {
    return myException;
  }

  @NotNull
  protected String getConditionPresentation() {
    // Joins the fully qualified names with "|" for multi-type catches; for example, types \A and
    // \B give "\A|\B". An empty collection prints as "null".
    String types = myExceptionTypes.isEmpty() ? "null" : StreamEx.of(myExceptionTypes).map(PhpReference::getFQN).joining("|");
    // Uses the variable's name only when the variable exists and canReadName allows it; otherwise
    // it prints "null".
    return (myException != null && myException.canReadName() ? myException.getName() : "null") + " instanceof " + types;
  }

  @Override
  public boolean getResult() {
    return myResult;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processCatchConditionInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " CATCH CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
  }
}
