// Stand-in for the platform's service-message test events: reads the `##teamcity[...]` service messages a test runner prints
// (suites and tests started and finished, failures, ignored tests) into the run's tree of SMTestProxy nodes and tells the
// project's TEST_STATUS listeners of each step; any other output goes to them as uncaptured output.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneralToSMTRunnerEventsConvertor {
  private static final String PREFIX = "##teamcity[";

  private final SMTestProxy.SMRootTestProxy myRoot;
  private final SMTRunnerEventsListener myPublisher;
  private SMTestProxy myCurrent;
  private boolean myStarted;
  private boolean myFinished;

  public GeneralToSMTRunnerEventsConvertor(@NotNull Project project, @NotNull SMTestProxy.SMRootTestProxy root) {
    myRoot = root;
    myCurrent = root;
    myPublisher = project.getMessageBus().syncPublisher(SMTRunnerEventsListener.TEST_STATUS);
  }

  /** Takes one line of the runner's output: a service message changes the tree, other text is passed on. */
  public synchronized void process(@NotNull String line, @NotNull Key outputType) {
    start();
    int at = line.indexOf(PREFIX);
    int end = line.lastIndexOf(']');
    if (at < 0 || end < at) {
      myPublisher.onUncapturedOutput(myCurrent, line, outputType);
      return;
    }
    String body = line.substring(at + PREFIX.length(), end).trim();
    int space = body.indexOf(' ');
    String name = space < 0 ? body : body.substring(0, space);
    Map<String, String> attributes = space < 0 ? Map.of() : parseAttributes(body.substring(space + 1));
    handle(name, attributes);
  }

  private void start() {
    if (myStarted) return;
    myStarted = true;
    myRoot.setStarted();
    myPublisher.onTestingStarted(myRoot);
  }

  /** Ends the run once the runner's process has ended: nodes still running stay unfinished. */
  public synchronized void finishTesting() {
    start();
    if (myFinished) return;
    myFinished = true;
    myRoot.setFinished();
    myPublisher.onTestingFinished(myRoot);
  }

  private void handle(String message, Map<String, String> attributes) {
    String name = attributes.getOrDefault("name", "");
    switch (message) {
      case "testReporterAttached" -> myRoot.setTestsReporterAttached();
      case "testSuiteStarted" -> {
        SMTestProxy suite = new SMTestProxy(name, true, attributes.get("locationHint"));
        myCurrent.addChild(suite);
        suite.setStarted();
        myCurrent = suite;
        myPublisher.onSuiteStarted(suite, attributes.get("nodeId"), attributes.get("parentNodeId"));
      }
      case "testSuiteFinished" -> {
        SMTestProxy suite = findRunning(name, true);
        if (suite == null) return;
        suite.setFinished();
        myCurrent = suite.getParent() != null ? suite.getParent() : myRoot;
        myPublisher.onSuiteFinished(suite, attributes.get("nodeId"));
      }
      case "testStarted" -> {
        SMTestProxy test = new SMTestProxy(name, false, attributes.get("locationHint"));
        myCurrent.addChild(test);
        test.setStarted();
        myCurrent = test;
        myPublisher.onTestStarted(test);
      }
      case "testFinished" -> {
        SMTestProxy test = findRunning(name, false);
        if (test == null) return;
        String duration = attributes.get("duration");
        if (duration != null && !duration.isEmpty()) test.setDuration(Long.parseLong(duration));
        test.setFinished();
        if (myCurrent == test) myCurrent = test.getParent();
        myPublisher.onTestFinished(test);
      }
      case "testFailed" -> {
        SMTestProxy test = testOf(name);
        test.setTestFailed(attributes.get("message"), attributes.get("details"), "true".equals(attributes.get("error")));
        myPublisher.onTestFailed(test);
      }
      case "testIgnored" -> {
        SMTestProxy test = testOf(name);
        test.setTestIgnored(attributes.get("message"), attributes.get("details"));
        myPublisher.onTestIgnored(test);
      }
      // Other messages, such as testStdOut or testCount, are dropped here; the platform handles
      // them.
      default -> {
      }
    }
  }

  /** The running test of that name; a test reported without having been started is added where the run stands. */
  private SMTestProxy testOf(String name) {
    SMTestProxy test = findRunning(name, false);
    if (test != null) return test;
    test = new SMTestProxy(name, false, null);
    myCurrent.addChild(test);
    return test;
  }

  private @Nullable SMTestProxy findRunning(String name, boolean suite) {
    for (SMTestProxy proxy = myCurrent; proxy != null; proxy = proxy.getParent()) {
      if (proxy.isSuite() == suite && proxy.getName().equals(name)) return proxy;
    }
    return null;
  }

  /** The attributes of a service message: name='value' pairs, values with the runner's |-escapes. */
  static Map<String, String> parseAttributes(String text) {
    Map<String, String> attributes = new LinkedHashMap<>();
    int i = 0;
    while (i < text.length()) {
      int equals = text.indexOf("='", i);
      if (equals < 0) break;
      String key = text.substring(i, equals).trim();
      StringBuilder value = new StringBuilder();
      int j = equals + 2;
      for (; j < text.length() && text.charAt(j) != '\''; j++) {
        char c = text.charAt(j);
        if (c != '|' || j + 1 >= text.length()) {
          value.append(c);
          continue;
        }
        char next = text.charAt(++j);
        switch (next) {
          case 'n' -> value.append('\n');
          case 'r' -> value.append('\r');
          case '0' -> {
            if (j + 5 < text.length() && text.charAt(j + 1) == 'x') {
              value.append((char)Integer.parseInt(text.substring(j + 2, j + 6), 16));
              j += 5;
            }
          }
          default -> value.append(next);
        }
      }
      attributes.put(key, value.toString());
      i = j + 1;
    }
    return attributes;
  }
}
