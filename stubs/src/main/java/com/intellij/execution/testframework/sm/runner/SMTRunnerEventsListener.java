// Stand-in for the platform's SMTRunnerEventsListener: told, on the project's message bus, of each step of a test run as
// its service messages arrive.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fewer events than the platform's listener, which also reports counts and custom progress.
 */
public interface SMTRunnerEventsListener {
  Topic<SMTRunnerEventsListener> TEST_STATUS = new Topic<>("test status", SMTRunnerEventsListener.class);

  void onTestingStarted(@NotNull SMTestProxy.SMRootTestProxy testsRoot);

  void onTestingFinished(@NotNull SMTestProxy.SMRootTestProxy testsRoot);

  void onTestStarted(@NotNull SMTestProxy test);

  void onTestFinished(@NotNull SMTestProxy test);

  void onTestFailed(@NotNull SMTestProxy test);

  void onTestIgnored(@NotNull SMTestProxy test);

  void onSuiteStarted(@NotNull SMTestProxy suite, @Nullable String nodeId, @Nullable String parentNodeId);

  void onSuiteFinished(@NotNull SMTestProxy suite, @Nullable String nodeId);

  /** Output of the run that is no service message, with the node that was running. */
  void onUncapturedOutput(@NotNull SMTestProxy activeProxy, String text, Key outputType);
}
