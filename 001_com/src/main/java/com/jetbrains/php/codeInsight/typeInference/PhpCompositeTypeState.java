/*
 * Combines several states that all hold at once, so proving or refuting any one delegate settles
 * the question for the whole. Coverage and exclusion both stop at the first delegate that answers
 * yes and check for cancellation before each delegate. NOT_EMPTY_CHECK pairs the isset state with
 * the not-false-not-null state.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Represents reduction/composition of several states, used to infer more accurate types
 */
public class PhpCompositeTypeState extends PhpDfaDelegateBasedTypeState {

  /**
   * Because coveredBy accepts any single delegate, a required isset state is covered by this check
   * through its first delegate alone.
   */
  public static final PhpCompositeTypeState NOT_EMPTY_CHECK =
    new PhpCompositeTypeState(PhpStrictVariableDfaState.ISSET,
                              PhpCompositeTypeState.NOT_FALSE_NOT_NULL);

  public PhpCompositeTypeState(PhpDfaBasedTypeState... delegates) {
    this("Composite: ", delegates);
  }

  @Override
  public String toString() {
    return super.toString() + StringUtil.join(myDelegates, Objects::toString, " && ");
  }

  public PhpCompositeTypeState(@NotNull String text, PhpDfaBasedTypeState... delegates) {
    super(text, delegates);
  }

  @Override
  public boolean coveredBy(Project project,
                           @NotNull PhpDfaBasedTypeState required,
                           boolean basedOnTypeDeclaration,
                           MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> calculatedStates) {
    // Any one delegate covering the required state is enough here, unlike the ambiguous subclass,
    // which needs every remaining delegate to cover it.
    return this.is(required) || ContainerUtil.exists(myDelegates, d -> {
      ProgressManager.checkCanceled();
      return d.coveredBy(project, required, basedOnTypeDeclaration, calculatedStates);
    });
  }

  @Override
  public boolean excludedBy(Project project,
                            @NotNull PhpDfaBasedTypeState mismatch,
                            boolean basedOnTypeDeclaration,
                            MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> calculatedStates) {
    return isRegisteredAsExcluded(mismatch) || ContainerUtil.exists(myDelegates, d -> {
      ProgressManager.checkCanceled();
      return d.excludedBy(project, mismatch, basedOnTypeDeclaration, calculatedStates);
    });
  }
}
