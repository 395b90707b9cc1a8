/*
 * Builds a file-based index that maps each top-level function in a PHP file to the parameters that
 * end up as the first argument of a PCRE function. The key is the function's lower-cased name, and
 * the value is its FQN plus the zero-based indices of those parameters. The indexer finds the
 * top-level functions, and getParameterIndicesUsedAsRegExp walks each function's control flow once
 * per parameter, testing accesses against PCRE_FUNCTION_DIRECT_FIRST_ARGUMENT. Functions with no
 * such parameter are dropped. FqnWithIntSetDataExternalizer serialises each pair, reusing the
 * int-set externalizer of another index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.injection.PhpElementPattern;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpFunctionParametersUsedAsRegExpIndex extends FileBasedIndexExtension<String, Pair<String, IntSet>> {
  @NonNls public static final ID<String, Pair<String, IntSet>> KEY =
          ID.create("php.function.parameters.used.as.regexp");
  /**
   * Shared result for doc-declared methods; it is only ever read, and such entries are dropped as
   * empty before storage.
   */
  private static final IntSet EMPTY_SET = new IntOpenHashSet();

  @NotNull
  @Override
  public ID<String, Pair<String, IntSet>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, Pair<String, IntSet>, FileContent> getIndexer() {
    return inputData -> {
      final PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      if (file != null) {
        // Lower-casing the key makes lookups ignore case. For example, a global function Foo($s,
        // $re) { preg_match($re, $s); } gives key "foo" and value (its FQN, {1}); functions whose
        // set is empty are filtered out.
        return PhpFuncGetArgUsageProvider.findTopLevelFunctions(file)
                .mapToEntry(
                        f -> StringUtil.toLowerCase(f.getName()),
                        f -> Pair.create(f.getFQN(), getParameterIndicesUsedAsRegExp(f)))
                .filterValues(v -> !v.getSecond().isEmpty())
                .toMap();
      }
      // PSI that is not a PHP file contributes no entries.
      return Collections.emptyMap();
    };
  }

  private IntSet getParameterIndicesUsedAsRegExp(Function f) {
    // Doc-declared methods have no real body whose control flow could be walked.
    if (f instanceof PhpDocMethod) {
      return EMPTY_SET;
    }
    PhpControlFlow flow = f.getControlFlow();

    Parameter[] parameters = f.getParameters();
    final IntSet paramIndices = new IntOpenHashSet();
    // Each parameter gets its own walk from the entry point, so the work grows with parameter
    // count times flow size.
    for (int i = 0; i < parameters.length; i++) {
      final Parameter param = parameters[i];
      final Ref<Boolean> usedAsRegExp = new Ref<>(false);
      PhpControlFlowUtil.processSuccessors(flow.getEntryPoint(), false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // Accesses to other variables are passed over, and the walk goes on.
          if (!PhpLangUtil.equalsVariableNames(instruction.getVariableName(), param.getName())) {
            return true;
          }
          PhpPsiElement anchor = instruction.getAnchor();
          // A hit is the parameter passed directly as a PCRE function's first argument, or used as
          // an array value (concatenation skipped) matching that pattern; one hit settles it, so
          // this path stops.
          if (PCRE_FUNCTION_DIRECT_FIRST_ARGUMENT.accepts(anchor) ||
              PhpPatterns.phpArrayValueSkippingConcatenation(PCRE_FUNCTION_DIRECT_FIRST_ARGUMENT).accepts(anchor)) {
            usedAsRegExp.set(true);
            return false;
          }

          PhpAccessInstruction.Access access = instruction.getAccess();
          // A read leaves the argument's value in place, so the walk continues past it through the
          // default handling.
          if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess || access.isRead()) {
            return super.processAccessVariableInstruction(instruction);
          }

          // Any other access, such as an assignment, replaces the argument's value, so later uses
          // on this path say nothing about it and the path is not followed further.
          return false;
        }
      });
      if (usedAsRegExp.get()) {
        // The stored number is the parameter's position in the declaration, counted from zero.
        paramIndices.add(i);
      }
    }

    return paramIndices;
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<Pair<String, IntSet>> getValueExternalizer() {
    return FqnWithIntSetDataExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Changing indexing logic or the stored format needs this number raised so stale data is
    // rebuilt.
    return 1;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Reuses the PHP-file filter of the constant name index, so only those files reach the
    // indexer.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  private static final class FqnWithIntSetDataExternalizer implements DataExternalizer<Pair<String, IntSet>> {
    public static final FqnWithIntSetDataExternalizer INSTANCE = new FqnWithIntSetDataExternalizer();

    @Override
    public void save(@NotNull DataOutput out, Pair<String, IntSet> value) throws IOException {
      // The FQN is written first and the index set second; read must consume them in this same
      // order.
      EnumeratorStringDescriptor.INSTANCE.save(out, value.getFirst());
      PhpFunctionsWithNotCatchedDynamicPassedCallsIndex.EXTERNALIZER.save(out, value.getSecond());
    }

    @Override
    public Pair<String, IntSet> read(@NotNull DataInput in) throws IOException {
      String fqn = EnumeratorStringDescriptor.INSTANCE.read(in);
      IntSet indexes = PhpFunctionsWithNotCatchedDynamicPassedCallsIndex.EXTERNALIZER.read(in);
      return Pair.create(fqn, indexes);
    }
  }

  /**
   * Matches an expression that is directly the first argument of a PCRE function call.
   */
  public static final PhpElementPattern.Capture<PhpExpression> PCRE_FUNCTION_DIRECT_FIRST_ARGUMENT =
          PhpPatterns.phpDirectFirstArgument(PhpPatterns.pcreFunction());
}
