/*
 * Indexes, per PHP file, the FQNs of top-level non-method functions whose every return yields a
 * constant the evaluator can determine. These FQNs form the flat collection built by
 * collectValues. alwaysReturningBooleanValues walks each function's control flow and tracks two
 * Ref flags: whether all returns seen are known constants, and whether any path reaches the exit
 * without returning. The externalizer stores the FQN set as enumerated strings.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Ref;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpFunctionsAlwaysReturningBooleanValuesIndex extends PhpFlatCollectionIndexBase<Collection<String>> {
  @NonNls public static final ID<Boolean, Collection<String>> KEY = ID.create("php.function.always.re");

  public static final PhpCollectionExternalizer<String> EXTERNALIZER =
    new PhpCollectionExternalizer<>(EnumeratorStringDescriptor.INSTANCE, HashSet::new);

  @Override
  protected Collection<String> collectValues(@NotNull PhpFile file) {
    return PhpFuncGetArgUsageProvider.findTopLevelFunctions(file)
      .filter(Predicate.not(Method.class::isInstance))
      .filter(PhpFunctionsAlwaysReturningBooleanValuesIndex::alwaysReturningBooleanValues)
      .map(PhpNamedElement::getFQN)
      .collect(Collectors.toSet());
  }

  private static boolean alwaysReturningBooleanValues(@NotNull Function function) {
    // Stays null until a return is seen; a function with no return keeps it null, which makes the
    // result false.
    Ref<Boolean> alwaysReturnBoolean = new Ref<>();
    // Set when some path reaches the exit point.
    Ref<Boolean> ambiguous = new Ref<>(false);

    PhpControlFlowUtil.processSuccessors(function.getControlFlow().getEntryPoint(), true, new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        // Once a non-constant return has set FALSE, later returns are skipped and FALSE stays;
        // returns of true, $x, then false leave FALSE.
        if (alwaysReturnBoolean.get() != Boolean.FALSE) {
          PhpExpressionAlwaysConstantEvaluator.ConstantValue constantValue =
            PhpExpressionAlwaysConstantEvaluator.ConstantValue.fromValue(instruction.getArgument(), false);
          alwaysReturnBoolean.set(constantValue != PhpExpressionAlwaysConstantEvaluator.ConstantValue.UNKNOWN);
        }
        // Returning false ends this path at the return, so only paths lacking a return can reach
        // the exit point.
        return false;
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        // A yield makes the function a generator, so it is ruled out.
        alwaysReturnBoolean.set(false);
        return false;
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        // Reaching the exit means some path ends without a return, so the answer cannot be true
        // and the whole traversal halts.
        ambiguous.set(true);
        haltTraversal();
        return false;
      }
    });

    // For if ($x) return true; return false; both returns are constants and no exit is reached, so
    // the function is kept; with if ($x) return true; alone, the other path reaches the exit and
    // it is dropped.
    return !ambiguous.get() && (alwaysReturnBoolean.get() == Boolean.TRUE);
  }

  @NotNull
  @Override
  public ID<Boolean, Collection<String>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataExternalizer<Collection<String>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Offset from the base version, so raising the base also rebuilds this index.
    return super.getVersion() + 3;
  }
}
