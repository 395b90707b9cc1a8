// Stand-in for the platform's BaseConsoleExecuteActionHandler: runs what was typed in a language console: the input is printed as user
// input, cleared, and handed to execute.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

public abstract class BaseConsoleExecuteActionHandler {
  private LanguageConsoleView myConsole;

  /**
   * Ignores preserveMarkup, unlike the platform's handler, which keeps the input's highlighting
   * with it.
   */
  protected BaseConsoleExecuteActionHandler(boolean preserveMarkup) {
  }

  void setConsole(@NotNull LanguageConsoleView console) {
    myConsole = console;
  }

  public boolean isEmptyCommandExecutionAllowed() {
    return true;
  }

  public void runExecuteAction(@NotNull LanguageConsoleView console) {
    Document document = console.getCurrentEditor().getDocument();
    String text = document.getText();
    if (text.isEmpty() && !isEmptyCommandExecutionAllowed()) return;
    console.print(text + "\n", ConsoleViewContentType.USER_INPUT);
    beforeExecution(console);
    document.setText("");
    execute(text, console);
  }

  protected void beforeExecution(@NotNull LanguageConsoleView consoleView) {
  }

  protected abstract void execute(@NotNull String text, @NotNull LanguageConsoleView console);
}
