/*
 * Console settings for PHPUnit test runs: they supply the test locator and path mapper, the
 * rerun-failed action, stack-trace parsing and error navigation. A ParaTest events adapter is
 * subscribed when the run uses ParaTest. Error navigation reverses the PHP stack trace so the
 * generic lookup finds the frame nearest the test. It falls back to the test method when that
 * frame lies outside the method.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.TestStackTraceParser;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Arrays;

import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitConsoleProperties<T extends PhpRunConfiguration & LocatableConfiguration> extends SMTRunnerConsoleProperties {

  private final PhpUnitQualifiedNameLocationProvider myLocator;
  private final boolean myMultipleSelectionInTreeSupported;

  public PhpUnitConsoleProperties(@NotNull T config,
                                  @NotNull Executor executor,
                                  @NotNull PhpUnitQualifiedNameLocationProvider locator,
                                  boolean multipleSelectionInTreeSupported) {
    super(config, "PhpUnit", executor);
    myLocator = locator;
    myMultipleSelectionInTreeSupported = multipleSelectionInTreeSupported;
    if (executor instanceof PhpParaTestExecutor || isUseParaTest(config)) {
      // The connection is tied to this object as its disposable, so the subscription ends when
      // these properties are disposed.
      config.getProject().getMessageBus().connect(this).subscribe(SMTRunnerEventsListener.TEST_STATUS, new ParaTestSMTEventsAdapter());
    }
  }

  private static boolean isUseParaTest(@NotNull PhpRunConfiguration<?> config) {
    // Only local PHPUnit run configurations can turn on ParaTest through their runner settings;
    // any other configuration returns false.
    if (config instanceof PhpUnitLocalRunConfiguration) {
      final PhpUnitLocalRunConfiguration phpUnit = (PhpUnitLocalRunConfiguration)config;
      return PhpUnitExecutionUtil.isUseParaTest(phpUnit.getProject(), phpUnit.getSettings().getTestRunnerSettings());
    }

    return false;
  }

  @Override
  public SMTestLocator getTestLocator() {
    return myLocator;
  }

  public @NotNull PhpPathMapper getPathMapper() {
    return myLocator.getPathMapper();
  }

  @Override
  public @Nullable AbstractRerunFailedTestsAction createRerunFailedTestsAction(ConsoleView consoleView) {
    return new PhpUnitRerunFailedTestsAction(consoleView, this);
  }

  @Override
  public @Nullable Navigatable getErrorNavigatable(final @NotNull Location<?> location, final @NotNull String stacktrace) {
    // A data-set location whose element is not a method is navigated to directly, without reading
    // the stack trace.
    if (location instanceof PhpPsiLocationWithDataSet && !(location.getPsiElement() instanceof Method)) return location.getNavigatable();

    // Reverse PHP stack trace to find the last belonging file
    String[] lines = StringUtil.splitByLinesKeepSeparators(stacktrace);
    // A trailing frame from Laravel's TestCase is cut so that, after reversing, it does not come
    // first and win the lookup over the test's own frames.
    if (isLaravelTestCase(lines)) {
      lines = Arrays.copyOfRange(lines, 0, lines.length - 1);
    }
    // Blank lines are skipped, and the kept lines still carry their separators, so joining with no
    // delimiter restores the line breaks.
    String reversedStackTrace = StreamEx.ofReversed(lines).filter(line -> !line.isEmpty()).joining();

    Navigatable navigatable = super.getErrorNavigatable(location, reversedStackTrace);
    if (navigatable instanceof FileHyperlinkNavigatable && location instanceof PhpMethodLocation) {
      FileHyperlinkNavigatable fileHyperlinkNavigatable = (FileHyperlinkNavigatable)navigatable;
      PhpMethodLocation methodLocation = (PhpMethodLocation)location;

      // A link into a file other than the test method's file is replaced by the method's own
      // location.
      if (!fileHyperlinkNavigatable.getOpenFileDescriptor().getFile().equals(methodLocation.getVirtualFile())) {
        return methodLocation.getNavigatable();
      }

      int offset = fileHyperlinkNavigatable.getOpenFileDescriptor().getOffset();
      TextRange methodTextRange = ((Method)methodLocation.getPsiElement()).getTextRange();
      // Inside the right file, an offset outside the method's text range, e.g. a helper defined
      // elsewhere in the class, also falls back to the method.
      if (!methodTextRange.contains(offset)) {
        return methodLocation.getNavigatable();
      }
    }
    return navigatable;
  }

  private static boolean isLaravelTestCase(String[] lines) {
    // A one-line trace is never treated as Laravel, so the trimming above cannot leave an empty
    // array.
    if (lines.length < 2) {
      return false;
    }
    String last = lines[lines.length - 1];
    // Accepts either slash between the path segments and requires a ":<line>" suffix, with only
    // trailing whitespace allowed after it.
    return last.matches("^.+(/|\\\\)laravel(/|\\\\)framework(/|\\\\)src(/|\\\\)Illuminate(/|\\\\)Foundation(/|\\\\)Testing(/|\\\\)TestCase.php:\\d+\\s*$");
  }

  @Override
  public int getSelectionMode() {
    // Discontiguous selection is enabled only when the creator asked for multiple selection;
    // otherwise the parent's mode is used.
    return myMultipleSelectionInTreeSupported ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : super.getSelectionMode();
  }

  @Override
  public boolean serviceMessageHasNewLinePrefix() {
    return true;
  }

  @Override
  public TestStackTraceParser getTestStackTraceParser(@NotNull String url, @NotNull SMTestProxy proxy, @NotNull Project project) {
    // Parses the proxy's stored trace and error message with the same locator that resolves test
    // locations.
    return PhpUnitTestStackTraceParser.parse(url, proxy.getStacktrace(), proxy.getErrorMessage(), myLocator, project);
  }
}
