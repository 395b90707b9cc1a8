/*
 * Wraps another DFA type state as a strict variant, as ISSET does with NOT_NULL. Identity checks,
 * hashing and type application go straight to the wrapped state. Coverage and exclusion add their
 * own rules. Two strict states compare their wrapped states non-globally, and comparison checks
 * against a weakly-null operand get a special case.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpStrictVariableDfaState extends PhpDfaBasedTypeState {
  public static final PhpDfaBasedTypeState ISSET = new PhpStrictVariableDfaState(NOT_NULL);
  @NotNull
  private final PhpDfaBasedTypeState myState;

  @Override
  public boolean coveredBy(final Project project,
                           final @NotNull PhpDfaBasedTypeState state,
                           boolean global,
                           MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {

    // Between two strict states only the wrapped states are compared, always with global set to
    // false.
    if (state instanceof PhpStrictVariableDfaState) return myState.coveredBy(project, ((PhpStrictVariableDfaState)state).myState, false);

    if (isCoveringPrimitiveTypeCheck(state, false)) return true;

    return super.coveredBy(project, state, global, skippedStates) || myState.is(state);
  }

  private boolean isCoveringPrimitiveTypeCheck(@NotNull PhpDfaBasedTypeState state, boolean seekNegated) {
    // For coverage (seekNegated false), a non-negated comparison with a weakly-null operand covers
    // a wrapped NULL or ALWAYS_FALSE, and a negated one covers NOT_FALSE_NOT_NULL; exclusion
    // passes true, which swaps which negation matches.
    if ((state instanceof PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison) &&
        ((PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison)state).operandIsWeaklyNull() &&
        ((seekNegated == ((PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison)state).isNegated() &&
          (myState == NULL || myState == ALWAYS_FALSE)) ||
         (seekNegated != ((PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison)state).isNegated() &&
          myState == PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL))) {
      return true;
    }
    return false;
  }

  @Override
  public boolean excludedBy(final Project project,
                            final @NotNull PhpDfaBasedTypeState state,
                            boolean global,
                            MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    if (state instanceof PhpStrictVariableDfaState) return myState.excludedBy(project, ((PhpStrictVariableDfaState)state).myState, false);

    if (isCoveringPrimitiveTypeCheck(state, true)) return true;

    // On top of the superclass rules, any exclusion registered for the wrapped state also counts.
    return super.excludedBy(project, state, global, skippedStates) || myState.isRegisteredAsExcluded(state);
  }

  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    return myState.is(state);
  }

  public PhpStrictVariableDfaState(@NotNull PhpDfaBasedTypeState state) {
    super("STRICT :" + state.toString());
    myState = state;
  }

  /**
   * The hash equals the wrapped state's hash, so a strict state and its plain delegate hash alike.
   */
  @Override
  public int getCustomHashCode() {
    return myState.getCustomHashCode();
  }

  public PhpDfaBasedTypeState getDelegate() {
    return myState;
  }

  @Override
  public PhpType applyType(PhpType type) {
    return myState.applyType(type);
  }
}
