/*
 * Infers meta type mappings for top-level functions that return `new $param`, where the class name
 * comes from one of their own parameters. For each function it gathers every returned expression,
 * looking through ternaries and parentheses. A returned new-expression whose class reference is a
 * variable resolving to exactly one of the function's parameters records the key "ρ" mapped to "$"
 * plus that parameter's index. Results are keyed by the function's type signature, and
 * per-function maps are merged into one map per file. PhpDoc methods, parameterless functions and
 * functions without such a return contribute nothing.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpInferredMetaPatternMappingIndex extends FileBasedIndexExtension<String, PhpMetaTypeMappingsTable> {
  @NonNls public static final ID<String, PhpMetaTypeMappingsTable> KEY = ID.create("php.inferred.meta.pattern.index");

  @Override
  public @NotNull ID<String, PhpMetaTypeMappingsTable> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, PhpMetaTypeMappingsTable, FileContent> getIndexer() {
    // Each function yields a zero- or one-entry map, and the maps are folded with
    // ContainerUtil.union starting from an empty HashMap.
    return inputData -> PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile())
      .map(PhpInferredMetaPatternMappingIndex::getMap)
      .reduce(new HashMap<>(), ContainerUtil::union);
  }

  private static Map<String, PhpMetaTypeMappingsTable> getMap(Function f) {
    // PhpDoc-declared methods are skipped.
    if (f instanceof PhpDocMethod) {
      return Collections.emptyMap();
    }
    Parameter[] parameters = f.getParameters();
    if (parameters.length == 0) {
      return Collections.emptyMap();
    }
    PhpMetaTypeMappingsTable table = getMetaTypeMappingsTable(parameters, collectReturnArguments(f));
    // Functions whose table stays empty get no entry, so the index holds only functions for which
    // a mapping was found.
    return table.getKeys().isEmpty()
           ? Collections.emptyMap()
           : Map.of(PhpTypeSignatureKey.getSignature(f), table);
  }

  private static Collection<PsiElement> collectReturnArguments(Function f) {
    Collection<PsiElement> res = new ArrayList<>();
    // Walks backwards from the function's exit point and collects the argument of every return
    // instruction it reaches.
    PhpControlFlowUtil.processPredecessors(
      f.getControlFlow().getExitPoint(),
      false,
      new PhpInstructionProcessor() {
        @Override
        public boolean processReturnInstruction(PhpReturnInstruction instruction) {
          res.addAll(unwrap(instruction.getArgument()));
          return false;
        }
      }
    );
    return res;
  }

  private static @Unmodifiable Collection<PsiElement> unwrap(PsiElement argument) {
    // A bare `return;` has no argument and contributes nothing.
    if (argument == null) {
      return Collections.emptyList();
    }
    // Both branches are unwrapped recursively. For example, `return $x ? new $a : (new $b);`
    // yields both new-expressions.
    if (argument instanceof TernaryExpression) {
      return ContainerUtil.union(unwrap(((TernaryExpression)argument).getTrueVariant()), unwrap(((TernaryExpression)argument).getFalseVariant()));
    }
    if (argument instanceof ParenthesizedExpression) {
      return unwrap(((ParenthesizedExpression)argument).getArgument());
    }
    return Collections.singleton(argument);
  }

  @NotNull
  private static PhpMetaTypeMappingsTable getMetaTypeMappingsTable(Parameter[] parameters, Collection<PsiElement> returnArguments) {
    PhpMetaTypeMappingsTable table = new PhpMetaTypeMappingsTable();
    for (PsiElement argument : returnArguments) {
      if (argument instanceof NewExpression) {
        ClassReference classReference = ((NewExpression)argument).getClassReference();
        // Only class references whose first PSI child is a Variable qualify, as in `new $cls`; a
        // class named literally leaves this null.
        Variable variable = classReference != null ? ObjectUtils.tryCast(classReference.getFirstPsiChild(), Variable.class) : null;
        // getOnlyItem returns null unless resolution gives exactly one element, so a variable with
        // several definitions is ignored.
        PhpNamedElement resolvedParameter = variable != null ? ContainerUtil.getOnlyItem(resolveParameter(variable)) : null;
        // The search is by identity, so it is -1 when the resolved element is not one of the
        // parameters, for example a local assignment.
        int paramIndex = ArrayUtil.indexOfIdentity(parameters, resolvedParameter);
        if (paramIndex >= 0) {
          // For example, in `function make($a, $cls) { return new $cls; }`, $cls resolves to
          // parameter index 1, so "ρ" maps to "$1".
          table.put("ρ", "$" + paramIndex);
        }
      }
    }
    return table;
  }

  @NotNull
  private static Collection<PhpNamedElement> resolveParameter(Variable variable) {
    // Removes the variable itself from its local resolve results, leaving only its other
    // definitions, such as a parameter.
    return ContainerUtil.subtract(variable.resolveLocal(), Collections.singleton(variable));
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpMetaTypeMappingsTable> getValueExternalizer() {
    return PhpMetaTypeMappingsTable.EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // The version has to be raised whenever the indexer output or the table format changes, so
    // stored data is rebuilt.
    return 0;
  }

  @Override
  @NotNull
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
