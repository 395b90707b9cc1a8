/*
 * Builds a file-based index that maps each top-level PHP function's fully qualified name to the
 * key/value type pairs it produces as a generator. Pairs come from two sources: the yield
 * instructions found by walking the function's control flow, and the last type argument of a
 * Generator type in its doc return tags when that argument is not a template parameter. The
 * per-function result is cached on the PSI and recomputed after any PSI change. Callers look a
 * function up by name across all scopes to get its yield key or value types. Each type is stored
 * as a count followed by that many type strings.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpYieldInstructionImpl;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplateIndex;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGeneratorsOperandsTypeIndex extends FileBasedIndexExtension<String, Collection<PhpGeneratorsOperandsTypeIndex.PhpGeneratorOperand>> {
  @NonNls public static final ID<String, Collection<PhpGeneratorOperand>> KEY = ID.create("php.generator.operands.type.index");
  /**
   * Each stored collection is read back into a HashSet.
   */
  private static final PhpCollectionExternalizer<PhpGeneratorOperand> EXTERNALIZER = new PhpCollectionExternalizer<>(PhpGeneratorOperand.EXTERNALIZER, HashSet::new);

  @Override
  public @NotNull ID<String, Collection<PhpGeneratorOperand>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpGeneratorOperand>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Collection<PhpGeneratorOperand>> map(@NotNull FileContent inputData) {
        // Functions with no operands are filtered out, so they get no key. If one file declares
        // the same FQN twice, for example in conditional branches, the two collections are merged
        // with a union.
        return PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile(), false)
          .mapToEntry(Function::getFQN, PhpGeneratorsOperandsTypeIndex::getGeneratorOperands)
          .filterValues(Predicate.not(Collection::isEmpty))
          .toMap(ContainerUtil::union);
      }
    };
  }

  public static Collection<PhpGeneratorOperand> getGeneratorOperands(Function it) {
    // The indexer and any direct caller share this cache, which is dropped on any PSI modification
    // count change.
    return CachedValuesManager.getCachedValue(it,
      () -> CachedValueProvider.Result.create(doGetGeneratorOperands(it), PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static @NotNull Collection<PhpGeneratorOperand> doGetGeneratorOperands(Function it) {
    // Operands from the doc comment go in first, and yield-derived pairs are added to the same
    // set.
    Collection<PhpGeneratorOperand> res = new HashSet<>(getFromGenerics(it.getDocComment()));

    PhpControlFlowUtil.processFlow(it.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        PsiElement key = ((PhpYieldInstructionImpl)instruction).getArgument();
        PsiElement value = ((PhpYieldInstructionImpl)instruction).getValue();
        // a yield without a key: the only operand is the value
        if (value == null) {
          value = key;
          key = null;
        }

        // Both types are always built. The pair is kept only if at least one of them is non-empty,
        // so a yield with no typed operand contributes nothing.
        PhpType keyType = new PhpType().add(key);
        PhpType valueType = new PhpType().add(value);

        if (!keyType.isEmpty() || !valueType.isEmpty()) {
          res.add(new PhpGeneratorOperand(keyType, valueType));
        }
        // Returning true keeps the walk going, so every yield in the flow is visited.
        return true;
      }
    });

    return res;
  }

  private static Collection<? extends PhpGeneratorOperand> getFromGenerics(@Nullable PhpDocComment comment) {
    if (comment == null) {
      return Collections.emptyList();
    }

    Collection<String> templates = PhpGenericsTemplatesCustomDocTagValueStubProvider.getTemplates(comment);

    return PhpGenericsTemplateIndex.getReturnTags(comment).stream()
      .flatMap(returnTag -> PsiTreeUtil.findChildrenOfType(returnTag, PhpDocType.class).stream())
      .map(t -> getGeneratorArgument(t))
      .filter(Objects::nonNull)
      .filter(t -> !PhpGenericsTemplateIndex.hasTemplate(t, templates))
      .map(t -> ClassReferenceImpl.getLocalFQN(t))
      .filter(Objects::nonNull)
      .map(s -> new PhpGeneratorOperand(PhpType.EMPTY, new PhpType().add(s)))
      .collect(Collectors.toList());
  }


  /**
   * Only a type that resolves to \Generator qualifies, and it returns the last PhpDocType in its
   * attribute list. For `Generator<int, string>` that is the `string` node, the value type. Any
   * other type gives null.
   */
  private static @Nullable PhpDocType getGeneratorArgument(PhpDocType t) {
    String fqn = ClassReferenceImpl.getLocalFQN(t);
    if ("\\Generator".equals(fqn)) {
      PsiElement attributeList = PhpPsiUtil.getChildOfType(t, PhpDocElementTypes.phpDocAttributeList);

      return (PhpDocType)ContainerUtil.getLastItem(PhpPsiUtil.getChildren(attributeList, PhpDocType.class::isInstance));
    }
    return null;
  }

  /**
   * Only Function elements are looked up, and any other element gives an empty list. Values from
   * every file that indexed the same FQN are flattened together.
   */
  private static Collection<PhpGeneratorOperand> fetchGeneratorOperands(@NotNull PsiElement element) {
    if (element instanceof Function) {
      return ContainerUtil.flatten(FileBasedIndex.getInstance().getValues(
        PhpGeneratorsOperandsTypeIndex.KEY, ((Function)element).getFQN(), GlobalSearchScope.allScope(element.getProject())));
    }
    return Collections.emptyList();
  }

  public static @NotNull Collection<PhpType> getYieldKeyTypes(@NotNull PsiElement element) {
    return ContainerUtil.map(fetchGeneratorOperands(element), o -> o.getFirst());
  }

  public static @NotNull Collection<PhpType> getYieldValueTypes(@NotNull PsiElement element) {
    return ContainerUtil.map(fetchGeneratorOperands(element), o -> o.second);
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpGeneratorOperand>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Raise this number whenever the indexing logic or the stored format changes, so that existing
    // index data is rebuilt.
    return 4;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Reuses the PHP file filter defined for the constant name index, so the same files are
    // indexed.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * The first element is the yield key type and the second is the value type.
   */
  protected static class PhpGeneratorOperand extends Pair<PhpType, PhpType> {

    public PhpGeneratorOperand(PhpType keyType, PhpType valueType) {
      super(keyType, valueType);
    }

    static final DataExternalizer<PhpGeneratorOperand> EXTERNALIZER = new DataExternalizer<>() {

      @Override
      public void save(@NotNull DataOutput out, PhpGeneratorOperand value) throws IOException {
        // The key is written before the value, and read must use the same order.
        saveType(out, value.first);
        saveType(out, value.second);
      }

      @Override
      public PhpGeneratorOperand read(@NotNull DataInput in) throws IOException {
        PhpType keyType = readType(in);
        PhpType valueType = readType(in);

        return new PhpGeneratorOperand(keyType, valueType);
      }
    };
  }

  /**
   * Inverse of saveType. It reads an int count followed by that many modified-UTF-8 strings and
   * adds each one to a new type.
   */
  public static PhpType readType(DataInput in) throws IOException {
    int size = in.readInt();
    PhpType type = new PhpType();
    for (int i = 0; i < size; i++) {
      type.add(in.readUTF());
    }
    return type;
  }

  public static void saveType(@NotNull DataOutput out, PhpType type) throws IOException {
    // DataOutput.writeUTF fails on a string longer than 65535 encoded bytes, so a very long type
    // string would make the save throw IOException.
    Set<String> types = type.getTypes();
    out.writeInt(types.size());

    for (String s : types) {
      out.writeUTF(s);
    }
  }
}
