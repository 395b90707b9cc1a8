package com.jetbrains.php.refactoring;

import org.jetbrains.annotations.Nls;

/** A refactoring cannot run here; the message says why and is shown to the user. */
public class PhpRefactoringErrorException extends Exception {
  /**
   * The message reaches the user as it is, so it must be localized text.
   */
  public PhpRefactoringErrorException(@Nls String message) {
    super(message);
  }
}
