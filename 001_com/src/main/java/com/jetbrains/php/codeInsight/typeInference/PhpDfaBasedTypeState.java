/*
 * Defines named states produced by data-flow analysis of PHP conditions, compared by identity.
 * Each state can narrow a PhpType and tell whether another state covers or excludes it. coveredBy
 * and excludedBy unwrap strict and delegate-based wrapper states, recursing into their delegates.
 * When no wrapper rule applies, coveredBy falls back to identity and excludedBy to the static
 * table in PhpDfaStatesStaticExclusions. The constants at the end are the shared basic states, and
 * some of them override these checks.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpDfaBasedTypeState {
  public static final PhpDfaBasedTypeState[] EMPTY_ARRAY = new PhpDfaBasedTypeState[0];
  /**
   * Used only by toString in this class.
   */
  protected final String myName;

  public PhpDfaBasedTypeState(@NotNull @NonNls String name) {myName = name;}


  /**
   * @deprecated Use {@link PhpDfaBasedTypeState#hashCode()}
   */
  @Deprecated
  public int getCustomHashCode() {
    return hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }

  /**
   * Applies state on top of a given type
   */
  public PhpType applyType(PhpType type) {
    // The base state leaves the type unchanged; the constants below override this to narrow it.
    return type;
  }

  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    // Checks for cancellation before each covering test, including the recursive ones below, which
    // go through this overload and start with an empty skipped-states map.
    ProgressManager.checkCanceled();
    return coveredBy(project, state, global, MultiMap.empty());
  }

  public boolean coveredBy(Project project,
                           @NotNull PhpDfaBasedTypeState state,
                           boolean global,
                           MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    // A strict wrapper covers only its own delegate, compared by identity, and no other rule is
    // tried.
    if (state instanceof PhpStrictVariableDfaState) {
      return ((PhpStrictVariableDfaState)state).getDelegate() == this;
    }

    // An ambiguous composite covers this state when any one of its delegates does.
    if (state instanceof PhpAmbiguousCompositeTypeState && ContainerUtil.exists(((PhpAmbiguousCompositeTypeState)state).myDelegates,
                                                                                delegate -> coveredBy(project, delegate, global))) {
      return true;
    }

    if (state instanceof PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison) {
      PhpDfaBasedTypeState[] delegates = ((PhpDfaDelegateBasedTypeState)state).myDelegates;
      // Every delegate must cover this state. The length check matters because ContainerUtil.and
      // is true for an empty array, so a comparison check with no delegates would otherwise cover
      // everything.
      if (delegates.length > 0 &&
          ContainerUtil.and(((PhpDfaDelegateBasedTypeState)state).myDelegates, delegate -> coveredBy(project, delegate, global))) {
        return true;
      }
    }
    else if (state instanceof PhpExhaustiveDelegateState &&
             ((PhpDfaDelegateBasedTypeState)state).delegates().anyMatch(followingState -> coveredBy(project, followingState, global))) {
      // An exhaustive delegate state covers this state when any of its delegates does; otherwise
      // coverage falls back to identity below.
      return true;
    }

    return is(state);
  }

  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    ProgressManager.checkCanceled();
    return excludedBy(project, state, global, MultiMap.empty());
  }

  public boolean excludedBy(Project project,
                            @NotNull PhpDfaBasedTypeState state,
                            boolean global,
                            MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    if (state instanceof PhpAmbiguousCompositeTypeState) {
      // A composite excludes this state only when all its delegates do, and because of the else it
      // never reaches the branch where other delegate-based states need just one.
      if (Arrays.stream(((PhpAmbiguousCompositeTypeState)state).myDelegates).allMatch(following -> excludedBy(project, following, global))) {
        return true;
      }
    }
    else if (state instanceof PhpDfaDelegateBasedTypeState &&
             Arrays.stream(((PhpDfaDelegateBasedTypeState)state).myDelegates).anyMatch(following -> excludedBy(project, following, global))) {
      return true;
    }

    // For a strict wrapper the delegate is also looked up in the exclusion table.
    if (state instanceof PhpStrictVariableDfaState && isRegisteredAsExcluded(((PhpStrictVariableDfaState)state).getDelegate())) {
      return true;
    }

    return isRegisteredAsExcluded(state);
  }

  protected boolean isRegisteredAsExcluded(@NotNull PhpDfaBasedTypeState state) {
    // Exclusion here is plain membership among the states registered for this one.
    return PhpDfaStatesStaticExclusions.EXCLUDED_STATES.get(this).contains(state);
  }

  public boolean is(PhpDfaBasedTypeState state) {
    // Identity comparison; the method is public and non-final, so a subclass can widen it.
    return state == this;
  }

  public final static PhpDfaBasedTypeState NOT_NULL = new PhpDfaBasedTypeState("NOT_NULL") {
    @Override
    public PhpType applyType(PhpType type) {
      // Removes null from the type.
      return type.filterNull();
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // Unlike the base rule, which only looks the delegate up in the table, NOT_NULL runs the
      // full excludedBy check on the delegate of a strict wrapper.
      if (state instanceof PhpStrictVariableDfaState && excludedBy(project, ((PhpStrictVariableDfaState)state).getDelegate(), global)) {
        return true;
      }

      return super.excludedBy(project, state, global, skippedStates);
    }
  };
  public final static PhpDfaBasedTypeState NULL = new PhpDfaBasedTypeState("NULL") {
    @Override
    public PhpType applyType(PhpType type) {
      // Replaces any input type with the null type.
      return PhpType.NULL;
    }
  };
  public final static PhpDfaBasedTypeState NOT_FALSE = new PhpDfaBasedTypeState("NOT_FALSE") {
    @Override
    public PhpType applyType(PhpType type) {
      return type.filterFalse();
    }
  };

  public final static PhpDfaBasedTypeState ALWAYS_FALSE = new PhpDfaBasedTypeState("ALWAYS_FALSE") {
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // The base rule would report coverage here because the strict delegate is this state;
      // ALWAYS_FALSE is instead not covered by its own strict form, and other states still go
      // through the base rules.
      if (state instanceof PhpStrictVariableDfaState && ((PhpStrictVariableDfaState)state).getDelegate() == this) {
        return false;
      }
      return super.coveredBy(project, state, global, skippedStates);
    }
  };

  public final static PhpDfaBasedTypeState UNKNOWN = new PhpDfaBasedTypeState("UNKNOWN") {
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // UNKNOWN is never covered, not even by itself.
      return false;
    }
  };
  public final static PhpDfaBasedTypeState AMBIGUOUS = new PhpDfaBasedTypeState("AMBIGUOUS") {
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // AMBIGUOUS likewise is never covered by any state, itself included.
      return false;
    }
  };
}
