// Stand-in for the platform's SMTestProxy: a suite or test of a run whose runner reports it in service messages: its name,
// location hint, state, failure message and stack trace, duration and children.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTestProxy extends AbstractTestProxy {
  /** How a node ended; a suite takes the worst state of its children. */
  public enum State { NOT_RUN, RUNNING, PASSED, IGNORED, FAILED, ERROR }

  private final String myName;
  private final boolean myIsSuite;
  private final String myLocationUrl;
  private final List<SMTestProxy> myChildren = new ArrayList<>();
  private SMTestProxy myParent;
  private SMTestLocator myLocator;
  private State myState = State.NOT_RUN;
  private String myErrorMessage;
  private String myStacktrace;
  private Long myDuration;

  public SMTestProxy(String testName, boolean isSuite, @Nullable String locationUrl) {
    myName = testName;
    myIsSuite = isSuite;
    myLocationUrl = locationUrl;
  }

  @Override
  public String getName() {
    return myName;
  }

  public boolean isSuite() {
    return myIsSuite;
  }

  public @Nullable String getLocationUrl() {
    return myLocationUrl;
  }

  public void setLocator(@Nullable SMTestLocator locator) {
    myLocator = locator;
  }

  public void addChild(@NotNull SMTestProxy child) {
    myChildren.add(child);
    child.myParent = this;
    child.myLocator = myLocator;
  }

  @Override
  public @Nullable SMTestProxy getParent() {
    return myParent;
  }

  @Override
  public List<? extends SMTestProxy> getChildren() {
    return myChildren;
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<? extends SMTestProxy> getAllTests() {
    return (List<? extends SMTestProxy>)super.getAllTests();
  }

  @Override
  public boolean isLeaf() {
    return myChildren.isEmpty();
  }

  public @NotNull SMRootTestProxy getRoot() {
    SMTestProxy proxy = this;
    while (proxy.myParent != null) proxy = proxy.myParent;
    return (SMRootTestProxy)proxy;
  }

  public @NotNull State getState() {
    if (!myIsSuite || myChildren.isEmpty()) return myState;
    State worst = State.NOT_RUN;
    for (SMTestProxy child : myChildren) {
      if (child.getState().compareTo(worst) > 0) worst = child.getState();
    }
    return worst == State.IGNORED ? State.PASSED : worst;
  }

  @Override
  public boolean isDefect() {
    return getState().compareTo(State.FAILED) >= 0;
  }

  @Override
  public boolean isPassed() {
    State state = getState();
    return state == State.PASSED || state == State.IGNORED;
  }

  public boolean isIgnored() {
    return getState() == State.IGNORED;
  }

  public void setStarted() {
    myState = State.RUNNING;
  }

  public void setFinished() {
    if (myState == State.RUNNING || myState == State.NOT_RUN) myState = State.PASSED;
  }

  public void setTestFailed(@Nullable String message, @Nullable String stacktrace, boolean testError) {
    myState = testError ? State.ERROR : State.FAILED;
    myErrorMessage = message;
    myStacktrace = stacktrace;
  }

  public void setTestIgnored(@Nullable String message, @Nullable String stacktrace) {
    myState = State.IGNORED;
    myErrorMessage = message;
    myStacktrace = stacktrace;
  }

  public @Nullable String getErrorMessage() {
    return myErrorMessage;
  }

  public @Nullable String getStacktrace() {
    return myStacktrace;
  }

  /**
   * A suite gives only a duration set on it, else null, in this stub; the platform's proxy sums a
   * suite's children when the suite has none of its own.
   */
  public @Nullable Long getDuration() {
    return myDuration;
  }

  public void setDuration(long duration) {
    myDuration = duration;
  }

  /** The places the location hint names, as the run's locator finds them (none without a hint or locator). */
  @Override
  public @Nullable Location getLocation(@NotNull Project project, @NotNull GlobalSearchScope searchScope) {
    if (myLocationUrl == null || myLocator == null) return null;
    int separator = myLocationUrl.indexOf("://");
    if (separator < 0) return null;
    List<Location> locations =
      myLocator.getLocation(myLocationUrl.substring(0, separator), myLocationUrl.substring(separator + 3), project, searchScope);
    return locations.isEmpty() ? null : locations.get(0);
  }

  /** The root of a run's tree: the run itself. */
  public static class SMRootTestProxy extends SMTestProxy {
    private boolean myTestsReporterAttached;

    public SMRootTestProxy() {
      super("[root]", true, null);
    }

    public void setTestsReporterAttached() {
      myTestsReporterAttached = true;
    }

    public boolean isTestsReporterAttached() {
      return myTestsReporterAttached;
    }

    /** No test ran. */
    public boolean isEmptySuite() {
      return getAllTests().stream().noneMatch(proxy -> !proxy.isSuite());
    }
  }
}
