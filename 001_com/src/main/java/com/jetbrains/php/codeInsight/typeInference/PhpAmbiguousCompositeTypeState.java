/*
 * Models a type state in which any one of several delegate states may be the one in effect. Type
 * application folds every delegate's result into one type. The coverage and exclusion checks
 * consult the delegates one at a time and skip those already recorded for this state in the shared
 * calculatedStates map. They also check for cancellation before each delegate, so long delegate
 * chains can be interrupted.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Composite state whose delegates are alternatives: the applied type is the union of the delegates' types,
 * and the state is covered only if every remaining delegate covers the required state.
 */
public class PhpAmbiguousCompositeTypeState extends PhpCompositeTypeState {

  public PhpAmbiguousCompositeTypeState(PhpDfaBasedTypeState... delegates) {
    super("Ambiguous composite: ", delegates);
  }

  @Override
  public String toString() {
    return "Ambiguous composite: " + StringUtil.join(myDelegates, Objects::toString, " || ");
  }

  @Override
  public PhpType applyType(PhpType originalType) {
    // The reduction starts from an empty PhpType, so a state with no delegates yields an empty
    // type rather than the original one.
    return Arrays.stream(myDelegates).map(d -> d.applyType(originalType)).reduce(new PhpType(), PhpType::add);
  }

  @Override
  public boolean coveredBy(Project project,
                           @NotNull PhpDfaBasedTypeState required,
                           boolean basedOnTypeDeclaration,
                           MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> calculatedStates) {
    // must we also consider the case when only part of the delegates covers the required strict state?
    return this.is(required) || ContainerUtil.all(getDelegatesSkippingComputedStates(calculatedStates), d -> {
      ProgressManager.checkCanceled();
      return d.coveredBy(project, required, basedOnTypeDeclaration, calculatedStates);
    });
  }

  /**
   * Drops delegates already listed under this state in calculatedStates, and an empty map keeps
   * them all. For example, a map {this -> [A]} with delegates [A, B] leaves [B]. A map holding
   * entries only for other states filters nothing, because the lookup for this state finds no
   * recorded delegates.
   */
  private @Unmodifiable @NotNull List<PhpDfaBasedTypeState> getDelegatesSkippingComputedStates(MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> calculatedStates) {
    return ContainerUtil.filter(myDelegates, delegate -> {
      Collection<PhpDfaBasedTypeState> calculated = calculatedStates.get(this);
      return calculatedStates.isEmpty() || !calculated.contains(delegate);
    });
  }

  @Override
  public boolean excludedBy(Project project,
                            @NotNull PhpDfaBasedTypeState mismatch,
                            boolean basedOnTypeDeclaration,
                            MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> calculatedStates) {
    // When every delegate is skipped as already computed, the state counts as excluded at once. By
    // contrast, coveredBy runs its all-check over that same empty list and so returns true.
    return isRegisteredAsExcluded(mismatch) ||
           getDelegatesSkippingComputedStates(calculatedStates).isEmpty() ||
           ContainerUtil.and(myDelegates, d -> {
      ProgressManager.checkCanceled();
      return d.excludedBy(project, mismatch, basedOnTypeDeclaration, calculatedStates);
    });
  }
}
