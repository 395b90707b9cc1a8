/*
 * Evaluates an expression in the suspended script to fetch the last PHP error message and passes
 * it, or null, to the consumer. In the callbacks below, every branch calls accept once: a result
 * that is not navigatable, a failed full-value fetch, an evaluation error and a null-typed value
 * all give null.
 */
package com.jetbrains.php.debug.common.debugConsole;

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * After a failed evaluation in the debug console, asks the script for the last PHP error: its
 * message is what the console shows (null when there is none).
 */
public final class PhpEvaluationErrorHandler {
  /**
   * The ?? keeps the expression from failing when error_get_last() returns null, as it does when
   * no error has occurred; the result is then PHP null.
   */
  private static final String LAST_ERROR_MESSAGE = "error_get_last()['message'] ?? null";

  private PhpEvaluationErrorHandler() {
  }

  public static void handle(@NotNull PhpEvaluator evaluator, @NotNull Consumer<? super String> messageConsumer) {
    evaluator.evaluate(LAST_ERROR_MESSAGE, new XDebuggerEvaluator.XEvaluationCallback() {
      @Override
      public void evaluated(@NotNull XValue result) {
        if (!(result instanceof PhpNavigatableValue)) {
          messageConsumer.accept(null);
          return;
        }
        ((PhpNavigatableValue)result).processFullValue(new PhpEvaluationResultProcessor() {
          @Override
          public void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
            // A PHP null result means no error was recorded, so null is passed instead of its
            // text.
            messageConsumer.accept(typeInfo.isNull() ? null : value);
          }

          @Override
          public void error(@Nullable String errorMessage) {
            messageConsumer.accept(null);
          }
        });
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        messageConsumer.accept(null);
      }
    }, null);
  }
}
