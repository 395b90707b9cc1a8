// Stand-in for the platform's SMTRunnerEventsAdapter: a test-run listener that ignores every event its subclass does not take.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTRunnerEventsAdapter implements SMTRunnerEventsListener {
  @Override
  public void onTestingStarted(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
  }

  @Override
  public void onTestingFinished(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
  }

  @Override
  public void onTestStarted(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestFinished(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestFailed(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestIgnored(@NotNull SMTestProxy test) {
  }

  @Override
  public void onSuiteStarted(@NotNull SMTestProxy suite, @Nullable String nodeId, @Nullable String parentNodeId) {
  }

  @Override
  public void onSuiteFinished(@NotNull SMTestProxy suite, @Nullable String nodeId) {
  }

  @Override
  public void onUncapturedOutput(@NotNull SMTestProxy activeProxy, String text, Key outputType) {
  }
}
