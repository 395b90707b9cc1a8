// Stand-in for the platform's SMTRunnerConsoleView: the test console: the runner's service messages build the tree of its
// results viewer, the rest of the output is printed as in any console; when the run ends, each test's result is recorded
// (TestStateStorage).
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.TestStateStorage;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.testframework.sm.runner.GeneralToSMTRunnerEventsConvertor;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTRunnerConsoleView extends BaseTestsOutputConsoleView {
  private final SMTestRunnerResultsForm myResultsViewer;

  public SMTRunnerConsoleView(@NotNull SMTRunnerConsoleProperties properties) {
    super(properties);
    myResultsViewer = new SMTestRunnerResultsForm(properties);
  }

  public SMTestRunnerResultsForm getResultsViewer() {
    return myResultsViewer;
  }

  /** Records how each test with a location ended, with where a failed one failed (as its framework's stack trace parser tells). */
  private void recordStates() {
    TestStateStorage storage = TestStateStorage.getInstance(getProject());
    for (SMTestProxy proxy : myResultsViewer.getRoot().getAllTests()) {
      String url = proxy.getLocationUrl();
      if (url == null) continue;
      TestStackTraceParser parser = proxy.isDefect() ? getProperties().getTestStackTraceParser(url, proxy, getProject()) : null;
      // Stores this stub's State ordinal and 0 as configuration hash, where the platform stores
      // the proxy's magnitude and the configuration's hash.
      storage.writeState(url, new TestStateStorage.Record(proxy.getState().ordinal(), new Date(), 0, parser == null ? -1 : parser.getFailedLine(),
                                                          parser == null ? null : parser.getFailedMethodName(), proxy.getErrorMessage(),
                                                          parser == null ? null : parser.getTopLocationLine()));
    }
  }

  @Override
  public void attachToProcess(@Nullable ProcessHandler processHandler) {
    if (processHandler == null) return;
    GeneralToSMTRunnerEventsConvertor convertor = new GeneralToSMTRunnerEventsConvertor(getProject(), myResultsViewer.getRoot());
    processHandler.addProcessListener(new ProcessListener() {
      private final Map<Key, StringBuilder> myPending = new HashMap<>();

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        StringBuilder pending = myPending.computeIfAbsent(outputType, type -> new StringBuilder());
        pending.append(event.getText());
        int end;
        while ((end = pending.indexOf("\n")) >= 0) {
          line(pending.substring(0, end + 1), outputType);
          pending.delete(0, end + 1);
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        myPending.forEach((type, pending) -> {
          if (!pending.isEmpty()) line(pending.toString(), type);
        });
        myPending.clear();
        convertor.finishTesting();
        recordStates();
      }

      private String myHeldBreak;

      private void line(String text, Key outputType) {
        convertor.process(text, outputType);
        boolean message = text.contains("##teamcity[");
        // a runner that starts each service message on a new line: that line break belongs to the message
        if (myHeldBreak != null && !message) print(myHeldBreak, ConsoleViewContentType.getConsoleViewType(outputType));
        myHeldBreak = null;
        if (getProperties().serviceMessageHasNewLinePrefix() && text.isBlank()) {
          myHeldBreak = text;
        }
        else if (!message) {
          print(text, ConsoleViewContentType.getConsoleViewType(outputType));
        }
      }
    });
  }
}
