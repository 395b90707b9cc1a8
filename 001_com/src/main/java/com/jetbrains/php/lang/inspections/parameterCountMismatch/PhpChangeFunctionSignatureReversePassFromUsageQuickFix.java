package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The change-signature-from-usage fix matching arguments and parameters from the end rather than the start: with
 * parameters (int $a, int $b) and arguments (1), it removes $a where the forward pass removes $b. It is offered only
 * where the two passes give different signatures.
 */
public class PhpChangeFunctionSignatureReversePassFromUsageQuickFix extends PhpChangeFunctionSignatureFromUsageQuickFix {
  /** Set while the forward pass is asked for, to compare with. */
  private boolean myForwardPass;

  public PhpChangeFunctionSignatureReversePassFromUsageQuickFix(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  protected @Nullable String createTextIfChangeIsPossible(PsiElement[] arguments, Parameter[] parameters, Function function,
                                                          List<PhpType> argumentTypes) {
    // Both super calls below run this class's pass methods, and the flag picks which pass they
    // run.
    myForwardPass = true;
    String forwardText;
    try {
      forwardText = super.createTextIfChangeIsPossible(arguments, parameters, function, argumentTypes);
    }
    finally {
      // Reset in finally: if the forward call throws, the flag would otherwise stay set and every
      // later call would run forward.
      myForwardPass = false;
    }
    // With the flag cleared, the same call now runs the reverse pass.
    String text = super.createTextIfChangeIsPossible(arguments, parameters, function, argumentTypes);
    // Null when the reverse change is impossible or gives the same signature as the forward one,
    // so the fix is offered only where the two differ.
    return text != null && !text.equals(forwardText) ? text : null;
  }

  @Override
  protected boolean findRemovedParameters(PsiElement[] arguments, List<PhpType> argumentTypes, Set<String> parametersNames,
                                          Parameter[] parameters, Map<Integer, Parameter> removedParametersWithIndices,
                                          List<PhpParameterInfo> resultParameters) {
    if (myForwardPass) {
      return super.findRemovedParameters(arguments, argumentTypes, parametersNames, parameters, removedParametersWithIndices,
                                         resultParameters);
    }
    // Right-to-left: each parameter, from the last, takes the last argument not yet taken if its type fits.
    List<PhpParameterInfo> matched = new ArrayList<>();
    // Example: parameters ($a, $b) and arguments (1). $b takes argument 0 and the index drops to
    // -1; $a finds no argument left and is removed.
    int argumentIndex = arguments.length - 1;
    for (int parameterIndex = parameters.length - 1; parameterIndex >= 0; parameterIndex--) {
      if (argumentIndex >= 0 && argumentTypeApplicableToParameter(parameters[parameterIndex], argumentTypes.get(argumentIndex))) {
        matched.add(new PhpParameterInfo(parameterIndex, parameters[parameterIndex]));
        argumentIndex--;
      }
      else {
        // A parameter whose type does not fit is removed too, and the same argument is tried
        // against the parameter before it.
        removedParametersWithIndices.put(parameterIndex, parameters[parameterIndex]);
      }
    }
    // Matches were collected last to first; reversing them restores declaration order.
    Collections.reverse(matched);
    resultParameters.addAll(matched);
    // False when some arguments found no parameter, so removing parameters alone cannot fit the
    // call. The removed-parameter map has already been filled by then.
    return argumentIndex < 0;
  }

  @Override
  protected boolean findPlacesForIntroducedParameters(PsiElement[] arguments, List<PhpType> argumentTypes, Set<String> parametersNames,
                                                      Parameter[] parameters,
                                                      Map<Integer, PhpParameterInfo> introducedParametersWithIndices,
                                                      List<PhpParameterInfo> resultParameters) {
    if (myForwardPass) {
      return super.findPlacesForIntroducedParameters(arguments, argumentTypes, parametersNames, parameters,
                                                     introducedParametersWithIndices, resultParameters);
    }
    // Right-to-left: each argument, from the last, takes the last parameter not yet taken if its type fits, else
    // becomes a new parameter at its own position.
    List<PhpParameterInfo> matched = new ArrayList<>();
    // Example: parameters ($a) and arguments (x, y), with y's type fitting $a. y takes $a, and x
    // becomes a new parameter at index 0.
    int parameterIndex = parameters.length - 1;
    for (int argumentIndex = arguments.length - 1; argumentIndex >= 0; argumentIndex--) {
      if (parameterIndex >= 0 && argumentTypeApplicableToParameter(parameters[parameterIndex], argumentTypes.get(argumentIndex))) {
        matched.add(new PhpParameterInfo(parameterIndex, parameters[parameterIndex]));
        parameterIndex--;
        continue;
      }
      PhpParameterInfo introducedParameter = createParameter(arguments[argumentIndex], parametersNames, matched);
      // Keyed by the argument's position in the call, not by a parameter index.
      introducedParametersWithIndices.put(argumentIndex, introducedParameter);
      matched.add(introducedParameter);
    }
    Collections.reverse(matched);
    resultParameters.addAll(matched);
    // False when some parameters were left without an argument.
    return parameterIndex < 0;
  }
}
