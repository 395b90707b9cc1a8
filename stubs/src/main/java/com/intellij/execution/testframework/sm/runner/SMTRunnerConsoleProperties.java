// Stand-in for the platform's SMTRunnerConsoleProperties: the run configuration, test framework name and executor a test
// console is made for, with what the framework adds: its test locator, stack-trace filters and rerun action.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.ui.TestStackTraceParser;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTRunnerConsoleProperties implements Disposable {
  private final RunConfiguration myConfiguration;
  private final String myTestFrameworkName;
  private final Executor myExecutor;
  private final List<Filter> myStackTraceFilters = new ArrayList<>();

  public SMTRunnerConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
    myConfiguration = config;
    myTestFrameworkName = testFrameworkName;
    myExecutor = executor;
  }

  public RunConfiguration getConfiguration() {
    return myConfiguration;
  }

  public String getTestFrameworkName() {
    return myTestFrameworkName;
  }

  public Executor getExecutor() {
    return myExecutor;
  }

  public Project getProject() {
    return myConfiguration.getProject();
  }

  public @NotNull GlobalSearchScope getScope() {
    return GlobalSearchScope.allScope(getProject());
  }

  /** Finds the code a test's location hint names; none by default. */
  public @Nullable SMTestLocator getTestLocator() {
    return null;
  }

  public void addStackTraceFilter(@NotNull Filter filter) {
    myStackTraceFilters.add(filter);
  }

  public @Nullable AbstractRerunFailedTestsAction createRerunFailedTestsAction(ConsoleView consoleView) {
    return null;
  }

  public int getSelectionMode() {
    return TreeSelectionModel.SINGLE_TREE_SELECTION;
  }

  /** Whether the runner starts each service message on a new line. */
  public boolean serviceMessageHasNewLinePrefix() {
    return false;
  }

  public @Nullable TestStackTraceParser getTestStackTraceParser(@NotNull String url, @NotNull SMTestProxy proxy, @NotNull Project project) {
    return null;
  }

  /** Where a failure goes: the first line of the stack trace a stack-trace filter links to a file, else the location itself. */
  public @Nullable Navigatable getErrorNavigatable(@NotNull Location<?> location, @NotNull String stacktrace) {
    int offset = 0;
    for (String line : stacktrace.split("(?<=\n)")) {
      offset += line.length();
      for (Filter filter : myStackTraceFilters) {
        Filter.Result result = filter.applyFilter(line, offset);
        if (result == null) continue;
        for (Filter.ResultItem item : result.getResultItems()) {
          HyperlinkInfo info = item.getHyperlinkInfo();
          if (info instanceof OpenFileHyperlinkInfo link) {
            Document document = FileDocumentManager.getInstance().getDocument(link.getVirtualFile());
            int lineOffset = document == null || link.getLine() >= document.getLineCount() ? 0 : document.getLineStartOffset(link.getLine());
            return new FileHyperlinkNavigatable(new OpenFileDescriptor(getProject(), link.getVirtualFile(), lineOffset));
          }
        }
      }
    }
    return location.getNavigatable();
  }

  /**
   * Nothing to release here; the platform's properties clear their listeners on dispose.
   */
  @Override
  public void dispose() {
  }

  /** Goes to a place in a file a stack trace names. */
  public static class FileHyperlinkNavigatable implements Navigatable {
    private final OpenFileDescriptor myDescriptor;

    public FileHyperlinkNavigatable(@NotNull OpenFileDescriptor descriptor) {
      myDescriptor = descriptor;
    }

    public @NotNull OpenFileDescriptor getOpenFileDescriptor() {
      return myDescriptor;
    }

    @Override
    public void navigate(boolean requestFocus) {
      myDescriptor.navigate(requestFocus);
    }

    @Override
    public boolean canNavigate() {
      return myDescriptor.canNavigate();
    }
  }
}
