/*
 * Runs text typed into a PHP debugger console as code in the debug process and prints each result,
 * colored by its type. The constructor listens to session events so the console's code fragment
 * resolves against the current source position. Before each run, beforeExecution builds an
 * optional console command from the fragment, and execute uses it once and clears it. execute
 * sends the text to a PhpEvaluator; on success it may run a second var_export evaluation to show
 * an array or object in full, and errors pass through PhpEvaluationErrorHandler before printing.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.console.BaseConsoleExecuteActionHandler;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.debugConsole.PhpDebugCommandFactory;
import com.jetbrains.php.debug.common.debugConsole.PhpDebugConsoleCommand;
import com.jetbrains.php.debug.common.debugConsole.PhpEvaluationErrorHandler;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerConsoleExecuteActionHandler extends BaseConsoleExecuteActionHandler implements Disposable {

  private static final Logger LOG = Logger.getInstance(PhpDebuggerConsoleExecuteActionHandler.class);

  /**
   * Custom content-type keys for string, number and keyword results, picked by getValueKey.
   */
  private static final Key STRING_KEY = new Key("PHP_DEBUG_STRING");
  private static final Key NUMBER_KEY = new Key("PHP_DEBUG_NUMBER");
  private static final Key KEYWORD_KEY = new Key("PHP_DEBUG_KEYWORD");

  static {
    // Registered once at class load, so that getConsoleViewType in execute can turn these keys
    // into content types with the editor's string, number and keyword colors.
    ConsoleViewContentType.registerNewConsoleViewType(STRING_KEY, DefaultLanguageHighlighterColors.STRING);
    ConsoleViewContentType.registerNewConsoleViewType(NUMBER_KEY, DefaultLanguageHighlighterColors.NUMBER);
    ConsoleViewContentType.registerNewConsoleViewType(KEYWORD_KEY, DefaultLanguageHighlighterColors.KEYWORD);
  }

  private XDebugProcess myDebugProcess;
  /**
   * Set by beforeExecution, then read and cleared by execute; when null, the typed text is
   * evaluated unchanged.
   */
  @Nullable private PhpDebugConsoleCommand myCommand;

  public PhpDebuggerConsoleExecuteActionHandler(@NotNull XDebugProcess debugProcess) {
    super(true);
    myDebugProcess = debugProcess;
    debugProcess.getSession().addSessionListener(new XDebugSessionListener() {
      @Override
      public void stackFrameChanged() {
        updateConsoleContext();
      }

      // Reads PSI, so it runs inside a read action. It assumes the console's file is a
      // PhpExpressionCodeFragmentImpl; only a LanguageConsoleView is updated.
      private void updateConsoleContext() {
        final XDebugSession session = myDebugProcess.getSession();
        final ConsoleView consoleView = session.getConsoleView();
        if (consoleView instanceof LanguageConsoleView) {
          ApplicationManager.getApplication().runReadAction(() -> {
            final PsiElement context = PhpDebuggerEditorsProvider.getContextElement(session.getProject(), session.getCurrentPosition());
            final PhpExpressionCodeFragmentImpl consolePsiFile = (PhpExpressionCodeFragmentImpl)((LanguageConsoleView)consoleView).getFile();
            consolePsiFile.setContext(context);
          });
        }
      }

      @Override
      public void sessionResumed() {
        updateConsoleContext();
      }

      @Override
      public void sessionPaused() {
        updateConsoleContext();
      }
    });
  }

  @Override
  protected void beforeExecution(@NotNull LanguageConsoleView consoleView) {
    final PsiFile file = consoleView.getFile();
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(file.getProject()).getState();
    final boolean importContext = state.isImportUseStatementsFromContext();
    // With importing of use statements switched off, the position is null and the factory gets no
    // current-frame location.
    final XSourcePosition position = importContext ? myDebugProcess.getSession().getCurrentPosition() : null;
    myCommand = PhpDebugCommandFactory.createCommand(file, position);
  }

  @Override
  public boolean isEmptyCommandExecutionAllowed() {
    // Blank input never reaches execute.
    return false;
  }

  @Override
  protected void execute(@NotNull String text, @NotNull final LanguageConsoleView console) {
    // Null only after dispose dropped the reference for a process that is not Disposable.
    if (myDebugProcess == null) {
      LOG.warn("Can not evaluate expression, debugger process is already disposed");
      return;
    }

    // Taking and clearing the command here keeps a command prepared for one input from being
    // applied to the next.
    final PhpDebugConsoleCommand command = myCommand;
    myCommand = null;

    final XDebuggerEvaluator evaluator = myDebugProcess.getEvaluator();
    // Any other evaluator type means the input is dropped without output.
    if (!(evaluator instanceof PhpEvaluator)) {
      return;
    }

    // If the command turns the text into an empty string, nothing is sent for evaluation.
    final String textToEvaluate = command == null ? text : command.prepareCommandText(text);
    if (StringUtil.isEmpty(textToEvaluate)) {
      return;
    }

    ((PhpEvaluator)evaluator).evaluateCodeFragment(textToEvaluate, new PhpEvaluationResultProcessor() {
      @Override
      public void success(@NotNull final String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
        final XDebugSession session = myDebugProcess.getSession();
        if (command != null) {
          // A command's own error result is printed as normal output and then routed to
          // error(null), so the error handler alone decides whether another message follows.
          if (command.isError(value)) {
            printResult(console, value, ConsoleViewContentType.NORMAL_OUTPUT);
            error(null);
            return;
          }
          command.updateSession(session);
        }

        final ConsoleViewContentType type = ConsoleViewContentType.getConsoleViewType(getValueKey(typeInfo));
        final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(session.getProject()).getState();
        // For an array or object, a second evaluation wraps its expression: $a becomes
        // var_export($a, true), which returns the full export as a string. If that evaluation
        // fails, the first short value is printed instead, using the same content type.
        if (state.isShowArrayChildrenInRepl() && (navigatableValue.isArray() || navigatableValue.isObject())) {
          PhpEvaluationResultProcessor processor = new PhpEvaluationResultProcessor() {
            @Override
            public void success(@NotNull String arrayValue, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
              printResult(console, arrayValue, type);
            }

            @Override
            public void error(@NotNull String errorMessage) {
              printResult(console, value, type);
            }
          };
          ((PhpEvaluator)evaluator).evaluateCodeFragment("var_export(" + navigatableValue.getEvaluationExpression() + ", true)", 
                                                         processor);
        }
        else {
          printResult(console, value, type);
        }
      }

      @Override
      public void error(@Nullable final String defaultErrorMessage) {
        PhpEvaluationErrorHandler.handle((PhpEvaluator)evaluator, fixMessage -> {
          String message = StringUtil.isNotEmpty(defaultErrorMessage) ? StringUtil.notNullize(fixMessage, defaultErrorMessage)
                                                                      : fixMessage;
          if (StringUtil.isNotEmpty(message)) {
            printResult(console, message, ConsoleViewContentType.ERROR_OUTPUT);
          }
        });
      }
    });
  }

  @NotNull
  private static Key getValueKey(TypeInfo typeInfo) {
    // Checks run in order: boolean or null, then number, then string. Anything else falls back to
    // the STDOUT key, which gives the ordinary process-output color.
    return (typeInfo.isBoolean() || typeInfo.isNull()) ? KEYWORD_KEY : typeInfo.isNumber() ? NUMBER_KEY : typeInfo.isString()
                                                                                                         ? STRING_KEY
                                                                                                         : ProcessOutputTypes.STDOUT;
  }

  protected void printResult(@NotNull LanguageConsoleView console, @NotNull String result, @NotNull ConsoleViewContentType contentType) {
    console.print("\u200C", ConsoleViewContentType.NORMAL_OUTPUT); // zero-width non-joiner before the result
    console.print(result, contentType);
    // Two newlines leave a blank line between consecutive results.
    console.print("\n\n", ConsoleViewContentType.NORMAL_OUTPUT);
  }

  @Override
  public void dispose() {
    // A Disposable process is disposed along with this handler; otherwise only the reference is
    // dropped, so later calls to execute log a warning and return.
    if (myDebugProcess instanceof Disposable) {
      Disposer.dispose((Disposable)myDebugProcess);
    }
    else {
      myDebugProcess = null;
    }
  }
}
