package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The argument values an exit point is declared with (a call written in a meta file's exitPoint(), or a
 * NoReturn attribute): one expected value per argument position (several for an a|b flag combination),
 * except the arguments that stand for any value, which constrain nothing.
 */
public class PhpMetaExpectedArgumentsProvider {
  public static final PhpMetaExpectedArgumentsProvider META_INSTANCE = new PhpMetaExpectedArgumentsProvider();

  /** Whether the argument stands for any value at its position. */
  protected boolean anyExpectedArgument(PhpExpectedFunctionArgument argument) {
    // Subclasses may widen what counts as any value.
    return argument instanceof PhpAnyExpressionArgument;
  }

  public @NotNull Collection<PhpExpectedFunctionArgument> getExpectedArguments(@NotNull ParameterListOwner owner) {
    // Arguments are added in order of position. An empty result means no position is constrained.
    List<PhpExpectedFunctionArgument> result = new ArrayList<>();
    PsiElement[] arguments = owner.getParameters();
    for (int i = 0; i < arguments.length; i++) {
      // i is the argument's position in the owner's parameter list, and each position may yield
      // several values, as with a|b.
      for (PhpExpectedFunctionArgument argument : PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(arguments[i], i, 0, null)) {
        if (!anyExpectedArgument(argument)) result.add(argument);
      }
    }
    return result;
  }
}
