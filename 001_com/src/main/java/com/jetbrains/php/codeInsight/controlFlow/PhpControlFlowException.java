package com.jetbrains.php.codeInsight.controlFlow;

/**
 * Thrown when a walk over a control flow visits more instructions than any real flow holds.
 */
public class PhpControlFlowException extends RuntimeException {
  /**
   * Unchecked, so it passes up through processors whose methods declare no exceptions.
   */
  public PhpControlFlowException(String message) {
    super(message);
  }
}
