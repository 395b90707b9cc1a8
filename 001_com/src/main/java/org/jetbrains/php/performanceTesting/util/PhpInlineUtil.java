/*
 * Runs PHP's inline-function refactoring on a single call site, synchronously on the application's
 * UI thread, after logging the call text and its file.
 */
package org.jetbrains.php.performanceTesting.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.refactoring.inline.function.PhpInlineFunctionProcessor;

import org.jetbrains.annotations.NotNull;

public final class PhpInlineUtil {
  private static final Logger LOG = Logger.getInstance(PhpInlineUtil.class);

  public static void doInline(@NotNull FunctionReference functionReference, @NotNull Project project) {
    // invokeAndWait blocks the calling thread until the lambda has finished on the UI thread, so
    // doInline returns only after inlining is done.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      LOG.info("Will inline function: " + functionReference.getText() + "\nFile " +
               functionReference.getContainingFile().getVirtualFile());
      // The reference's resolved target is cast to Function, so the reference must resolve to a
      // function declaration.
      final PhpInlineFunctionProcessor functionProcessor = new PhpInlineFunctionProcessor(project,
                                                                                                (Function)functionReference.resolve(),
                                                                                                functionReference,
                                                                                                true,
                                                                                          false
      );
      // The refactoring runs inside the same lambda as the logging.
      functionProcessor.run();
    });
  }
}
