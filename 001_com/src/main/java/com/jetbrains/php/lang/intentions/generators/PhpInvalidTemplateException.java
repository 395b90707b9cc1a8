package com.jetbrains.php.lang.intentions.generators;

/**
 * A code template whose expansion is not the PHP code it should give (e.g. a constructor template that gives no
 * method).
 */
public class PhpInvalidTemplateException extends Exception {
  public PhpInvalidTemplateException(String message) {
    // Checked, so code that expands a template must deal with a template that gives the wrong
    // code.
    super(message);
  }
}
