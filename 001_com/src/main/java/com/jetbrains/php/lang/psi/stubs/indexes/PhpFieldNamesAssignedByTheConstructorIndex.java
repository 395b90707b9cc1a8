/*
 * Builds a file-based index that maps the fully qualified name of each non-interface PHP class to
 * the instance field names its own constructor assigns. When the constructor may change fields
 * indirectly, the entry instead records a flag meaning any field could be assigned. The indexer
 * finds the classes in a PHP file and computes each entry through getAssignedFieldsData. Direct
 * constructor assignments come from PhpClassImpl; a backward control-flow walk adds writes made
 * through array access on $this fields. Calls that hand over $this, or that call a method on it,
 * set the flag. Values are stored as a string set followed by a boolean.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFieldNamesAssignedByTheConstructorIndex
  extends FileBasedIndexExtension<String, PhpFieldNamesAssignedByTheConstructorIndex.PhpAssignedFieldNamesData> {

  /**
   * Identifier of this index; its string is the name under which index data is kept, so changing
   * it yields a separate, empty index.
   */
  @NotNull
  @NonNls
  public static final ID<String, PhpFieldNamesAssignedByTheConstructorIndex.PhpAssignedFieldNamesData>
    KEY = ID.create("php.field.names.accessed.by.the.constructor");

  @Override
  public @NotNull ID<String, PhpAssignedFieldNamesData> getName() {
    return KEY;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Reuses the PHP file filter of PhpConstantNameIndex, so both indexes see the same set of
    // files.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // Content is required because the indexer builds PSI and constructor control flow from the
    // file text.
    return true;
  }

  @Override
  public @NotNull DataIndexer<String, PhpAssignedFieldNamesData, FileContent> getIndexer() {
    return new DataIndexer<String, PhpAssignedFieldNamesData, FileContent>() {
      @NotNull
      @Override
      public Map<String, PhpAssignedFieldNamesData> map(@NotNull FileContent inputData) {
        // A file whose PSI is not a PhpFile produces no entries.
        final PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
        if (file == null) {
          return Collections.emptyMap();
        }
        // Classes whose data is null are dropped before collecting. When several classes in one
        // file share an FQN, such as alternative declarations, merge combines them: field names
        // are united and the flags are ORed.
        return StreamEx.of(PhpPsiUtil.findClasses(file, Conditions.not(element -> element.isInterface())))
          .sortedByInt(PsiElement::getTextOffset)
          .mapToEntry(PhpNamedElement::getFQN, PhpFieldNamesAssignedByTheConstructorIndex::getAssignedFieldsData)
          .nonNullValues()
          .toMap(PhpAssignedFieldNamesData::merge);
      }
    };
  }

  /**
   * Returns null when there is nothing to record: no assigned names and no transitive risk. In the
   * transitive case the name list is stored empty, because the flag alone makes canBeAssigned true
   * for every name. Example: a constructor that calls $this->init() yields an empty set with the
   * flag true.
   */
  @Nullable
  private static PhpAssignedFieldNamesData getAssignedFieldsData(@NotNull PhpClass phpClass) {
    final Collection<String> assignedFieldNames = getAssignedFieldNames(phpClass);
    final boolean canContainTransitiveFieldAssignments = canContainTransitiveFieldAssignmentsByConstructor(phpClass);

    if (assignedFieldNames.isEmpty() && !canContainTransitiveFieldAssignments) {
      return null;
    }
    return new PhpAssignedFieldNamesData(
      canContainTransitiveFieldAssignments ? Collections.emptyList() : assignedFieldNames,
      canContainTransitiveFieldAssignments
    );
  }

  @NotNull
  private static Collection<String> getAssignedFieldNames(@NotNull PhpClass phpClass) {
    // Names of fields the constructor assigns directly, keyed by field.
    final Set<String> assignedFieldNames = PhpClassImpl.getConstructorAssignmentsPerField(phpClass).keySet();
    // Candidates for an indirect write are own non-static fields that are not already known as
    // assigned.
    final Set<String> nonAssignedFieldNames = StreamEx.of(phpClass.getOwnFields())
      .filter(field -> !field.getModifier().isStatic())
      .map(PhpNamedElement::getName)
      .filter(fieldName -> !assignedFieldNames.contains(fieldName))
      .toSet();
    // The callee removes names from this candidate set as it finds them.
    final Collection<String> implicitlyAssignedFieldNames = collectAssignedInConstructorViaArrayAccessWrite(phpClass, nonAssignedFieldNames);

    // The check matters because the callee may return an immutable empty list; addAll is only
    // reached when it returned its own HashSet.
    if (!implicitlyAssignedFieldNames.isEmpty()) {
      implicitlyAssignedFieldNames.addAll(assignedFieldNames);
      return implicitlyAssignedFieldNames;
    }
    return assignedFieldNames;
  }

  @NotNull
  private static Collection<String> collectAssignedInConstructorViaArrayAccessWrite(
    @NotNull PhpClass phpClass, @NotNull Set<String> nonAssignedFieldNames
  ) {
    final Method constructor = phpClass.getOwnConstructor();

    // Without an own constructor, or with no candidates left, there is nothing to search for.
    if (constructor == null || nonAssignedFieldNames.isEmpty()) {
      return Collections.emptyList();
    }
    final Collection<String> assignedFieldNames = new HashSet<>();
    final PhpExitPointInstruction exitPoint = constructor.getControlFlow().getExitPoint();

    // Walks backward from the constructor exit and ignores loop back edges, so each reachable
    // instruction is seen without cycling.
    PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(exitPoint, false, new PhpInstructionProcessor() {
      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        // Only plain writes or by-reference writes count, e.g. $this->items[] = $x or
        // $this->m['k']['j'] = 1.
        if (isWriteInstruction(instruction)) {
          final PhpAccessFieldByVariableInstruction nestedFieldInstruction = findFieldReadNestedInArrayAccess(instruction);

          return processImplicitlyAssignedField(nestedFieldInstruction);
        }
        return true;
      }

      private boolean processImplicitlyAssignedField(@Nullable PhpAccessFieldByVariableInstruction fieldInstruction) {
        // Only accesses through $this to a field still in the candidate set count.
        if (fieldInstruction != null &&
            PhpLangUtil.equalsVariableNames(fieldInstruction.getVariableName(), "this") &&
            nonAssignedFieldNames.contains(fieldInstruction.getFieldName())) {
          final String fieldName = fieldInstruction.getFieldName().toString();

          assignedFieldNames.add(fieldName);
          nonAssignedFieldNames.remove(fieldName);
          // Returning false stops the walk once every candidate has been found. Example:
          // candidates {a, b}; a write to $this->a[0] leaves {b} and the walk goes on; then
          // $this->b[] = 1 empties the set and the walk stops.
          return !nonAssignedFieldNames.isEmpty();
        }
        return true;
      }

      private static boolean isWriteInstruction(@NotNull PhpAccessInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();

        return access.isWrite() || access.isWriteRef();
      }
    });
    return assignedFieldNames;
  }

  @Nullable
  public static PhpAccessFieldByVariableInstruction findFieldReadNestedInArrayAccess(@NotNull final PhpArrayAccessInstruction instruction) {
    final ArrayAccessExpression arrayAccess = ObjectUtils.tryCast(instruction.getAnchor(), ArrayAccessExpression.class);
    PhpPsiElement value = arrayAccess != null ? arrayAccess.getValue() : null;
    while (value instanceof ArrayAccessExpression) {
      value = ((ArrayAccessExpression)value).getValue();
    }
    return value != null ? PhpControlFlowUtil.getAccessInstruction(value, PhpAccessFieldByVariableInstruction.class) : null;
  }

  private static boolean canContainTransitiveFieldAssignmentsByConstructor(@NotNull PhpClass phpClass) {
    final Method constructor = phpClass.getOwnConstructor();

    if (constructor == null) {
      return false;
    }
    // A Ref holds the result because the anonymous processor cannot assign a local variable.
    final Ref<Boolean> assignmentsCanHappenTransitively = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processFlow(constructor.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        if (canAffectTheInstanceStateByVariableName(instruction, "this")) {
          assignmentsCanHappenTransitively.set(Boolean.TRUE);
          // The first matching call settles the answer, so processing stops there.
          return false;
        }
        return true;
      }
    });
    // Identity comparison works because the Ref only ever holds Boolean.FALSE or Boolean.TRUE.
    return assignmentsCanHappenTransitively.get() == Boolean.TRUE;
  }

  /**
   * True when the call is a method call whose receiver is the named instance, e.g. $this->init().
   * It is also true when any argument refers to that instance, e.g. register($this) or
   * call_user_func([$this, 'm']). Because && binds tighter than ||, the argument check also
   * applies to plain function calls.
   */
  public static boolean canAffectTheInstanceStateByVariableName(@NotNull PhpCallInstruction instruction, @NotNull CharSequence variableName) {
    final FunctionReference reference = instruction.getFunctionReference();

    return reference instanceof MethodReference &&
           isSameInstanceReference(((MethodReference)reference).getClassReference(), variableName) ||
           ContainerUtil.exists(reference.getParameters(), parameter -> isSameInstanceReference(parameter, variableName));
  }

  /**
   * Parentheses are removed first, so ($this) matches like $this.
   */
  public static boolean isSameInstanceReference(@Nullable PsiElement variable, @NotNull CharSequence variableName) {
    variable = PhpPsiUtil.unparenthesize(variable);

    // An array literal matches if any reference inside it matches, which covers callables such as
    // [$this, 'method'].
    if (variable instanceof ArrayCreationExpression) {
      Collection<PhpReference> variables = PsiTreeUtil.findChildrenOfType(variable, PhpReference.class);

      return ContainerUtil.exists(variables, reference -> isSameInstanceReference(reference, variableName));
    }
    else if (variable instanceof AssignmentExpression) {
      // An assignment matches on either side, so an argument like $self = $this counts.
      return isSameInstanceReference(((AssignmentExpression)variable).getVariable(), variableName) ||
             isSameInstanceReference(((AssignmentExpression)variable).getValue(), variableName);
    }
    // With the name "this", a class reference whose name PhpLangUtil.isClassNameSpecial accepts
    // also counts as the same instance.
    return (variable instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)variable).getNameCS(), variableName)) ||
           (variable instanceof ClassReference && PhpLangUtil.isThisReference(variableName) &&
            PhpLangUtil.isClassNameSpecial(((ClassReference)variable).getName()));
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Keys are class FQN strings, enumerated as plain strings.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpAssignedFieldNamesData> getValueExternalizer() {
    return PhpAssignedFieldNamesData.EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Must be raised whenever the indexed data or its serialized form changes, so that stored data
    // is rebuilt.
    return 4;
  }

  public static class PhpAssignedFieldNamesData {
    /**
     * When true, canBeAssigned answers yes for any field name, whatever myAssignedFieldNames
     * holds.
     */
    private final boolean isArbitraryFieldNameCouldBeAssigned;
    @NotNull private final Set<String> myAssignedFieldNames;
    private static final DataExternalizer<PhpAssignedFieldNamesData> EXTERNALIZER = new DataExternalizer<PhpAssignedFieldNamesData>() {
      @Override
      public void save(@NotNull DataOutput out, PhpAssignedFieldNamesData value) throws IOException {
        // read must consume values in exactly this order: first the name set, then the flag.
        StringSetDataExternalizer.INSTANCE.save(out, value.myAssignedFieldNames);
        out.writeBoolean(value.isArbitraryFieldNameCouldBeAssigned);
      }

      @Override
      public PhpAssignedFieldNamesData read(@NotNull DataInput in) throws IOException {
        final Set<String> assignedFields = StringSetDataExternalizer.INSTANCE.read(in);
        final boolean isArbitraryFieldNameCouldBeAssigned = in.readBoolean();

        return new PhpAssignedFieldNamesData(assignedFields, isArbitraryFieldNameCouldBeAssigned);
      }
    };

    public PhpAssignedFieldNamesData(@NotNull Collection<String> assignedFieldNames, boolean arbitraryFieldNameCouldBeAssigned) {
      // Copies into a new HashSet, which also removes duplicate names from the given collection.
      myAssignedFieldNames = new HashSet<>(assignedFieldNames);
      isArbitraryFieldNameCouldBeAssigned = arbitraryFieldNameCouldBeAssigned;
    }

    public boolean canBeAssigned(@NotNull String fieldName) {
      return isArbitraryFieldNameCouldBeAssigned || myAssignedFieldNames.contains(fieldName);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpAssignedFieldNamesData data = (PhpAssignedFieldNamesData)o;
      return isArbitraryFieldNameCouldBeAssigned == data.isArbitraryFieldNameCouldBeAssigned &&
             myAssignedFieldNames.equals(data.myAssignedFieldNames);
    }

    @Override
    public int hashCode() {
      return Objects.hash(isArbitraryFieldNameCouldBeAssigned, myAssignedFieldNames);
    }

    @Override
    public String toString() {
      // Sorted names are joined with no separator between them.
      return "PhpAssignedFieldNamesData{" +
             isArbitraryFieldNameCouldBeAssigned +
             ", " +
             myAssignedFieldNames.stream().sorted().collect(Collectors.joining()) +
             '}';
    }

    @NotNull
    private static PhpAssignedFieldNamesData merge(@NotNull final PhpAssignedFieldNamesData data1,
                                                   @NotNull final PhpAssignedFieldNamesData data2) {
      // Example: ({a}, false) merged with ({b}, true) gives ({a, b}, true). Neither input is
      // modified.
      final Collection<String> unionAssignedFieldNames = ContainerUtil.union(data1.myAssignedFieldNames, data2.myAssignedFieldNames);
      final boolean isArbitraryFieldNameCouldBeAssigned = data1.isArbitraryFieldNameCouldBeAssigned || data2.isArbitraryFieldNameCouldBeAssigned;

      return new PhpAssignedFieldNamesData(unionAssignedFieldNames, isArbitraryFieldNameCouldBeAssigned);
    }
  }
}
