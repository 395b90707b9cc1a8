/*
 * Keys are strings of the form function FQN, a dot, then the parameter name, and values are sets
 * of expected arguments built from string-literal array keys. The indexer takes a file's top-level
 * functions and, for each one, finds parameters read through array access in a first pass. It then
 * walks the control flow from its entry point once per such parameter to gather the keys that are
 * read and not first written. getUsedEntries rebuilds the same key string from a parameter and its
 * function and unions the stored sets across the project.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Indexes parameters of top-level functions whose string array keys are read inside the function body.
 * The keys are stored as expected function arguments.
 *
 * @see com.jetbrains.php.lang.psi.stubs.indexes.PhpUnusedMethodParametersIndex
 */
public final class PhpUsedParametersArrayKeysIndex extends FileBasedIndexExtension<String, Collection<PhpExpectedFunctionArgument>> {
  public static final @NotNull ID<String, Collection<PhpExpectedFunctionArgument>> KEY = ID.create("php.used.parameters.array.keys");
  /**
   * Each value is written as a collection of elements using the expected-arguments index's element
   * externalizer, and it is read back into a HashSet.
   */
  public static final PhpCollectionExternalizer<PhpExpectedFunctionArgument> VALUE_EXTERNALIZER =
    new PhpCollectionExternalizer<>(PhpExpectedFunctionArgumentsIndex.EXTERNALIZER, HashSet::new);

  @Override
  public @NotNull ID<String, Collection<PhpExpectedFunctionArgument>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, Collection<PhpExpectedFunctionArgument>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Collection<PhpExpectedFunctionArgument>> map(@NotNull final FileContent inputData) {
        // Keys already include the function FQN, so the union merger is needed only when the same
        // FQN and parameter pair comes up more than once in one file.
        return PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile())
          .flatMapToEntry(PhpUsedParametersArrayKeysIndex::parametersWithUsedArrayKeys)
          .toMap(ContainerUtil::union);
      }
    };
  }

  /**
   * The control flow is fetched once and shared by every candidate parameter, and parameters that
   * end with no read keys are left out of the result.
   */
  private static Map<String, Collection<PhpExpectedFunctionArgument>> parametersWithUsedArrayKeys(Function f) {
    final PhpControlFlow flow = f.getControlFlow();
    return StreamEx.of(collectParametersWithUsedArrayKeysCandidates(f))
      .mapToEntry(p -> signParameterName(f, p), p -> getUsedArrayKeys(flow, p))
      .filterValues(keys -> !keys.isEmpty())
      .toMap();
  }

  /**
   * This format must stay identical to the lookup in getUsedEntries. For example, function FQN F
   * and parameter options give "F.options".
   */
  private static @NotNull String signParameterName(Function f, CharSequence p) {
    return f.getFQN() + "." + p;
  }

  /**
   * This pre-pass scans every flow instruction and keeps parameter names that appear as the
   * variable of a non-write array access. The more costly key walk then runs only for those names,
   * and the set collapses repeated hits.
   */
  private static Collection<CharSequence> collectParametersWithUsedArrayKeysCandidates(Function f) {
    final Collection<CharSequence> res = new HashSet<>();
    final Collection<CharSequence> parameterNames = ContainerUtil.map(f.getParameters(), p -> p.getName());
    PhpControlFlowUtil.processFlow(f.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        final CharSequence variableName = instruction.getVariableName();
        if (variableName != null && parameterNames.contains(variableName) && !instruction.getAccess().isWrite()) {
          res.add(variableName);
        }
        return super.processArrayAccessInstruction(instruction);
      }
    });
    return res;
  }

  /**
   * Keys are split by first access. A write, or any access to a key already written, goes into
   * writtenKeys, while other reads go into keys. For example, $o['x'] = 1; $o['x']; $o['y'];
   * yields {'y'}, but reading 'x' before writing it would keep 'x'.
   */
  private static Collection<PhpExpectedFunctionArgument> getUsedArrayKeys(PhpControlFlow flow, CharSequence parameterName) {
    Collection<PhpExpectedFunctionArgument> keys = new HashSet<>();
    Collection<PhpExpectedFunctionArgument> writtenKeys = new HashSet<>();
    PhpControlFlowUtil.processSuccessors(flow.getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // When the whole parameter is written, this returns false to processSuccessors instead of
        // continuing through the default handling.
        if (instruction.getVariableName().equals(parameterName) && instruction.getAccess().isWrite()) {
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        CharSequence variableName = instruction.getVariableName();
        PsiElement key = instruction.getKey();
        // Only non-null keys that are string literals without interpolation count, so dynamic keys
        // such as variables are skipped.
        if (key != null && parameterName.equals(variableName)
            && PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(key)) {
          // The expected argument is built from the key element with zero for both numeric
          // arguments, and writtenKeys.contains relies on the equality of these objects.
          PhpExpectedFunctionArgument argument = PhpExpectedFunctionArgumentsIndex.getExpectedArgument(key, 0, 0, null, false);
          if (instruction.getAccess().isWrite() || writtenKeys.contains(argument)) {
            writtenKeys.add(argument);
          }
          else {
            keys.add(argument);
          }
        }
        return super.processArrayAccessInstruction(instruction);
      }
    });
    return keys;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpExpectedFunctionArgument>> getValueExternalizer() {
    // This shares the collection externalizer declared above, so stored and read values agree in
    // format.
    return VALUE_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // The stored data is rebuilt only when this number changes, so it must be raised if the key
    // format or the walk changes.
    return 1;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // The input filter is shared with PhpConstantNameIndex, which limits indexing to the files
    // that filter accepts.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * The result is an empty set when no file stores the signature. The search covers the whole
   * scope of the parameter's project, libraries included, and goes on through every file because
   * the processor returns true.
   */
  public static Collection<PhpExpectedFunctionArgument> getUsedEntries(Parameter parameter, Function function) {
    String signature = signParameterName(function, parameter.getName());
    final Collection<PhpExpectedFunctionArgument> res = new HashSet<>();
    FileBasedIndex.getInstance().processValues(KEY, signature, null, (file, value) -> {
      res.addAll(value);
      return true;
    }, GlobalSearchScope.allScope(parameter.getProject()));
    return res;
  }
}
