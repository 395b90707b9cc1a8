/*
 * Project-level settings for PHP analysis, persisted as attributes and an "unchecked_exceptions"
 * collection in php.xml. The service wraps a State bean and exposes a modification tracker. The
 * tracker is bumped only when the call-tree depth or the skip-constant-params flag actually
 * changes, so values cached against it are recomputed. Changing the flag also invalidates gist
 * data. Changes to the unchecked-exception set do not touch the tracker.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.util.gist.GistManager;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "PhpAnalysisConfiguration", storages = @Storage("php.xml"))
public final class PhpAnalysisConfiguration implements PersistentStateComponent<PhpAnalysisConfiguration.State> {

  public static final int ACCEPTABLE_CALL_TREE_ANALYSIS_DEPTH = 1;
  public static final int MAX_CALL_TREE_ANALYSIS_DEPTH = 3;
  public static final String RUNTIME_EXCEPTION = "\\RuntimeException";
  public static final String LOGIC_EXCEPTION = "\\LogicException";

  /**
   * Shared by the depth and skip-flag setters. It is only ever incremented.
   */
  private final SimpleModificationTracker myTreeAnalysisDepthModificationTracker = new SimpleModificationTracker();
  /**
   * loadState replaces this whole object, so a State reference kept earlier will not see later
   * loaded values.
   */
  private State myState = new State();

  public static PhpAnalysisConfiguration getInstance(@NotNull Project project) {
    return project.getService(PhpAnalysisConfiguration.class);
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  public @NotNull ModificationTracker getTreeAnalysisDepthModificationTracker() {
    return myTreeAnalysisDepthModificationTracker;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  public int getCallTreeAnalysisDepth() {
    return getState().getCallTreeAnalysisDepth();
  }

  public void setCallTreeAnalysisDepth(int callTreeAnalysisDepth) {
    State state = getState();
    // The comparison must come before the write; otherwise the values would always match and the
    // tracker would never move. Setting the same depth again leaves the count unchanged.
    if (state.getCallTreeAnalysisDepth() != callTreeAnalysisDepth) {
      myTreeAnalysisDepthModificationTracker.incModificationCount();
    }
    state.setCallTreeAnalysisDepth(callTreeAnalysisDepth);
  }

  public void setSkipConstantParams(boolean value) {
    State state = getState();
    if (state.getSkipConstantParams() != value){
      myTreeAnalysisDepthModificationTracker.incModificationCount();
      // GistManager is obtained without a project, so this invalidation is not limited to the
      // current project.
      GistManager.getInstance().invalidateData();
    }
    state.setSkipConstantParams(value);
  }

  public boolean getSkipConstantParams() {
    return getState().getSkipConstantParams();
  }

  public @NotNull Set<String> getUncheckedExceptions() {
    // Returns a read-only view of the stored set, so changes must go through
    // setUncheckedExceptions.
    return Collections.unmodifiableSet(getState().getUncheckedExceptions());
  }

  public void setUncheckedExceptions(@NotNull Set<String> uncheckedExceptions) {
    // Stores the given set as is, with no copy.
    getState().setUncheckedExceptions(uncheckedExceptions);
  }

  /**
   * Serialized bean whose field initializers give the defaults: depth 1, skip flag true, and three
   * unchecked exception names.
   */
  public static class State {

    private int myCallTreeAnalysisDepth = ACCEPTABLE_CALL_TREE_ANALYSIS_DEPTH;
    private boolean mySkipConstantParams = true;
    /**
     * Set.of makes the default immutable, so it can only be changed by replacing it through the
     * setter.
     */
    private Set<String> myUncheckedExceptions = Set.of(RUNTIME_EXCEPTION, LOGIC_EXCEPTION, "\\Error");

    @Attribute("call_tree_analysis_depth")
    public int getCallTreeAnalysisDepth() {
      return myCallTreeAnalysisDepth;
    }

    public void setCallTreeAnalysisDepth(int callTreeAnalysisDepth) {
      myCallTreeAnalysisDepth = callTreeAnalysisDepth;
    }

    @Attribute("skip_constant_params")
    public boolean getSkipConstantParams() {
      return mySkipConstantParams;
    }

    public void setSkipConstantParams(boolean value) {
      mySkipConstantParams = value;
    }

    @XCollection(propertyElementName = "unchecked_exceptions", elementName = "fqn")
    public @NotNull Set<String> getUncheckedExceptions() {
      return myUncheckedExceptions;
    }

    public void setUncheckedExceptions(@NotNull Set<String> uncheckedExceptions) {
      myUncheckedExceptions = uncheckedExceptions;
    }
  }
}
