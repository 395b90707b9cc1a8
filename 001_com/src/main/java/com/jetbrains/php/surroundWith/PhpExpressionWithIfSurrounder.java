package com.jetbrains.php.surroundWith;

import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Surrounds an expression statement with an if statement: the expression becomes the condition, the caret goes into
 * the body.
 */
public class PhpExpressionWithIfSurrounder extends PhpWithControlStatementExpressionSurrounder {
  @NlsSafe
  private static final String IF = "if (expr)";

  /**
   * The placeholders a and b are plain names, so the template parses as valid PHP.
   */
  @NotNull
  @Override
  protected String getStatementTemplate() {
    // the condition is replaced with the expression, the statement in the body marks where the caret goes
    return "if (a) {\nb;\n}";
  }

  @Override
  public String getTemplateDescription() {
    return IF;
  }
}
