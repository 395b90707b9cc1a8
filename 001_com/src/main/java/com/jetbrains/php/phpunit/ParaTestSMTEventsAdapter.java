/*
 * Keeps the durations shown in the test tree up to date during a ParaTest run. The start time is
 * taken at construction and taken again when testing starts. Every test and suite event then sets
 * the root's duration to the wall-clock time elapsed since that moment. A finished suite gets the
 * sum of its children's durations. An uncaptured output line carrying ParaTest's "Time: …, Memory:
 * …" summary sets the root's duration to the reported time, until the next event overwrites it
 * with elapsed time again.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.util.Key;
import com.intellij.util.ObjectUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class ParaTestSMTEventsAdapter extends SMTRunnerEventsAdapter {

  private long myStarted;

  /**
   * Matches the whole summary line, with trailing whitespace allowed, and captures only the
   * mm:ss.mmm time in group 1; the memory figure is matched but ignored.
   */
  private static final Pattern DURATION_PATTERN = Pattern.compile("Time: (\\d\\d:\\d\\d\\.\\d\\d\\d), Memory: \\d+\\.?\\d* \\w+\\s*$");


  public ParaTestSMTEventsAdapter() {
    myStarted = System.currentTimeMillis();
  }

  @Override
  public void onTestingStarted(SMTestProxy.@NotNull SMRootTestProxy testsRoot) {
    // Resets the start time so that the time spent between creating the adapter and starting the
    // tests is not counted.
    myStarted = System.currentTimeMillis();
  }

  @Override
  public void onTestStarted(@NotNull SMTestProxy test) {
    updateTestRootDuration(test.getRoot());
  }

  @Override
  public void onTestFinished(@NotNull SMTestProxy test) {
    updateTestRootDuration(test.getRoot());
  }

  @Override
  public void onTestFailed(@NotNull SMTestProxy test) {
    updateTestRootDuration(test.getRoot());
  }

  @Override
  public void onSuiteStarted(@NotNull SMTestProxy suite, @Nullable String nodeId, @Nullable String parentNodeId) {
    updateTestRootDuration(suite.getRoot());
  }

  @Override
  public void onSuiteFinished(@NotNull SMTestProxy suite, @Nullable String nodeId) {
    updateTestRootDuration(suite.getRoot());
    // Children with no duration yet count as 0, so a suite whose children have not reported gets 0
    // rather than failing.
    suite.setDuration(getChildrenDuration(suite));
  }

  private void updateTestRootDuration(SMTestProxy.@NotNull SMRootTestProxy testsRoot) {
    testsRoot.setDuration(System.currentTimeMillis() - myStarted);
  }

  @Override
  public void onUncapturedOutput(@NotNull SMTestProxy activeProxy,
                                 String text,
                                 Key outputType) {
    Matcher matcher = DURATION_PATTERN.matcher(text);
    if (!matcher.matches()) {
      return;
    }
    String duration = matcher.group(1);
    // For "01:02.345", splitting on ':' or '.' gives the tokens 01, 02 and 345.
    String[] tokens = duration.split("[:.]");
    if (tokens.length != 3) {
      return; // unexpected duration format
    }
    // Those tokens give 1*60000 + 2*1000 + 345 = 62345 ms, which replaces the root's elapsed
    // duration.
    int millis = Integer.parseInt(tokens[0]) * 60 * 1000 + Integer.parseInt(tokens[1]) * 1000 + Integer.parseInt(tokens[2]);
    activeProxy.getRoot().setDuration(millis);
  }

  private static long getChildrenDuration(@NotNull SMTestProxy suite) {
    return suite.getChildren().stream().mapToLong(it -> ObjectUtils.chooseNotNull(it.getDuration(), 0L)).sum();
  }
}
