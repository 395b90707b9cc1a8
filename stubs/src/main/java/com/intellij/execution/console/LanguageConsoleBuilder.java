// Stand-in for the platform's LanguageConsoleBuilder: builds a language console: its input file (from the factory given, else an empty
// file of the language), its execute handler and the process it is attached to.
package com.intellij.execution.console;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.PairFunction;

import org.jetbrains.annotations.NotNull;

public final class LanguageConsoleBuilder {
  private ProcessHandler myProcessHandler;
  private BaseConsoleExecuteActionHandler myExecuteActionHandler;
  private PairFunction<? super VirtualFile, ? super Project, ? extends PsiFile> myPsiFileFactory;

  @NotNull
  public LanguageConsoleBuilder processHandler(@NotNull ProcessHandler processHandler) {
    myProcessHandler = processHandler;
    return this;
  }

  @NotNull
  public LanguageConsoleBuilder initActions(@NotNull BaseConsoleExecuteActionHandler executeActionHandler, @NotNull String historyType) {
    myExecuteActionHandler = executeActionHandler;
    return this;
  }

  @NotNull
  public LanguageConsoleBuilder oneLineInput(boolean oneLineInput) {
    return this;
  }

  @NotNull
  public LanguageConsoleBuilder psiFileFactory(@NotNull PairFunction<? super VirtualFile, ? super Project, ? extends PsiFile> psiFileFactory) {
    myPsiFileFactory = psiFileFactory;
    return this;
  }

  @NotNull
  public LanguageConsoleBuilder processInputStateKey(@NotNull String value) {
    return this;
  }

  @NotNull
  public LanguageConsoleView build(@NotNull Project project, @NotNull Language language) {
    VirtualFile virtualFile = new LightVirtualFile(language.getID() + " Console", language, "");
    PsiFile file = myPsiFileFactory != null ? myPsiFileFactory.fun(virtualFile, project) : PsiManager.getInstance(project).findFile(virtualFile);
    LanguageConsoleImpl console = new LanguageConsoleImpl(project, virtualFile, file);
    if (myExecuteActionHandler != null) myExecuteActionHandler.setConsole(console);
    if (myProcessHandler != null) console.attachToProcess(myProcessHandler);
    return console;
  }
}
