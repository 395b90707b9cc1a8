package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Variable;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import org.jetbrains.annotations.NotNull;

/**
 * "Chooser" functions: those whose every return hands back one of their own parameters, as it came
 * in (through ternaries, ?? and parentheses), such as {@code function pick($c, $a, $b) { return $c ? $a : $b; }}.
 * Found from the called function's control flow.
 */
public final class PhpChooserFunctionsIndex {
  private PhpChooserFunctionsIndex() {
  }

  /**
   * The indices of the parameters the called function may return, or an empty set when it is not a
   * chooser (it does not resolve to one function, it yields, or a return gives anything else).
   */
  public static @NotNull IntSet getReturnedIndices(@NotNull FunctionReference reference) {
    // The call must resolve to a Function; an unresolved call or another kind of target gives the
    // empty set.
    PsiElement resolved = reference.resolve();
    if (!(resolved instanceof Function function)) {
      return IntSets.EMPTY_SET;
    }
    Parameter[] parameters = function.getParameters();
    // A function with no parameters can return none of them.
    if (parameters.length == 0) {
      return IntSets.EMPTY_SET;
    }
    IntSet indices = new IntOpenHashSet();
    // A one-element array so the anonymous processor can clear the flag.
    boolean[] chooser = {true};
    PhpControlFlowUtil.processSuccessors(function.getControlFlow().getEntryPoint(), true, new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        PsiElement argument = instruction.getArgument();
        // Each value the return can give, looking through ternaries, ?? and parentheses, must be a
        // variable named like a parameter. A bare return with no argument fails too.
        boolean allParameters = argument != null && PhpPreviousDfaAnalyzerProcessor.processWrappedValues(argument, value -> {
          // Matched by name, the first parameter wins; any value that is not a variable gives -1.
          int index = value instanceof Variable variable ? indexOf(parameters, variable.getName()) : -1;
          if (index < 0) return false;
          indices.add(index);
          return true;
        }, false);
        if (!allParameters) {
          chooser[0] = false;
          // One return of anything else rules the function out, so the walk stops there.
          haltTraversal();
        }
        return false;
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        // A generator hands back a Generator, never its argument, so any yield rules it out.
        chooser[0] = false;
        haltTraversal();
        return false;
      }
    });
    // A function with no return at all keeps the flag but has an empty set, the same answer as a
    // non-chooser.
    return chooser[0] ? indices : IntSets.EMPTY_SET;
  }

  private static int indexOf(Parameter @NotNull [] parameters, String name) {
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i].getName().equals(name)) return i;
    }
    return -1;
  }
}
