/*
 * Records, for each function found by findTopLevelFunctions in a PHP file, which argument
 * positions its body reads through func_get_arg or func_get_args. The indexer walks each
 * function's control flow and turns every such call into an index, or -1 when any argument may be
 * read. It drops functions with no such calls and merges entries that share an FQN.
 * implicitlyUsedParameterIndices reads the sets back from every file that declares that FQN.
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
import com.intellij.util.io.EnumeratorIntegerDescriptor;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Maps a function's or method's FQN to the indices of the parameters it reads through func_get_arg(n) with a literal n.
 * -1 stands for func_get_args() or func_get_arg() with an index that is not a literal: any parameter may be read.
 */
public final class PhpFuncGetArgParameterIndicesUsageIndex extends FileBasedIndexExtension<String, Collection<Integer>> {
  public static final @NotNull ID<String, Collection<Integer>> KEY = ID.create("php.func.get.arg.parameter.indices");

  /**
   * Writes each set as its size followed by each integer. It reads the set back into a HashSet
   * whose initial capacity is the stored size.
   */
  private static final DataExternalizer<Collection<Integer>> EXTERNALIZER =
    new PhpCollectionExternalizer<>(EnumeratorIntegerDescriptor.INSTANCE, HashSet::new);

  @Override
  public @NotNull ID<String, Collection<Integer>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<Integer>, FileContent> getIndexer() {
    // Two functions with the same FQN in one file have their sets joined by ContainerUtil.union,
    // instead of one replacing the other.
    return inputData -> PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile())
      .mapToEntry(PhpNamedElement::getFQN, PhpFuncGetArgParameterIndicesUsageIndex::collectIndices)
      .filterValues(indices -> !indices.isEmpty())
      .toMap(ContainerUtil::union);
  }

  private static Collection<Integer> collectIndices(@NotNull Function function) {
    Set<Integer> indices = new HashSet<>();
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        FunctionReference reference = instruction.getFunctionReference();
        if ("func_get_args".equals(reference.getName())) {
          // The call reads all arguments, so -1 stands for every parameter.
          indices.add(-1);
        }
        else if ("func_get_arg".equals(reference.getName())) {
          PsiElement[] arguments = reference.getParameters();
          // Only a single argument can name the index. func_get_arg(2) adds 2, while
          // func_get_arg($i), or a call with zero or two arguments, adds -1.
          indices.add(arguments.length == 1 ? literalIndex(arguments[0]) : -1);
        }
        return true;
      }
    });
    return indices;
  }

  private static int literalIndex(@NotNull PsiElement argument) {
    try {
      // Parses the argument's source text, so only a plain decimal literal yields its number. A
      // variable, an expression or a hex literal such as 0x1 throws and becomes -1.
      return Integer.parseInt(argument.getText());
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The parameter indices the function reads through func_get_arg, in every file of the project that declares it. */
  public static @NotNull Stream<Integer> implicitlyUsedParameterIndices(@NotNull Function function) {
    // getValues gives one set per file that indexed the FQN, so the same index can appear more
    // than once in the returned stream.
    return FileBasedIndex.getInstance()
      .getValues(KEY, function.getFQN(), GlobalSearchScope.allScope(function.getProject()))
      .stream()
      .flatMap(Collection::stream);
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Collection<Integer>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Raise this when collectIndices changes, so the platform rebuilds the stored sets.
    return 0;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // True because the indices come from each file's parsed control flow.
    return true;
  }
}
