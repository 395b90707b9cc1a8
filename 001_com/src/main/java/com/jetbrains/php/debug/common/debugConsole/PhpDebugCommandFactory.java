package com.jetbrains.php.debug.common.debugConsole;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.jetbrains.php.debug.common.PhpSafeExpressionBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the command for what is typed in the debug console. With a context position the class
 * names in it are resolved through the use statements in force there.
 */
public final class PhpDebugCommandFactory {
  private PhpDebugCommandFactory() {
  }

  @NotNull
  public static PhpDebugConsoleCommand createCommand(@NotNull PsiFile consoleFile, @Nullable XSourcePosition contextPosition) {
    // The project is taken once, when the command is made, and reused for every text typed.
    Project project = consoleFile.getProject();
    return new PhpDebugConsoleCommand() {
      @Override
      public @NotNull String prepareCommandText(@NotNull String text) {
        // Without a position there are no use statements to resolve against, so the text is sent
        // as typed.
        if (contextPosition == null) return text;
        return new PhpSafeExpressionBuilder(project, text).setContext(contextPosition).build();
      }

      @Override
      public boolean isError(@NotNull String value) {
        // Only the builder's marker value counts as a failed evaluation; any other result is a
        // success.
        return PhpSafeExpressionBuilder.IDE_EVAL_ERR.equals(value);
      }

      /**
       * What was run may have changed the script's variables, so the session's views are built anew.
       */
      @Override
      public void updateSession(@NotNull XDebugSession session) {
        session.rebuildViews();
      }
    };
  }
}
