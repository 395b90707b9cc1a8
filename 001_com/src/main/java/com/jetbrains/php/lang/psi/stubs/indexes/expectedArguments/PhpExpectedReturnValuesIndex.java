/*
 * Builds a file-based index that maps function FQNs to the values each function is expected to
 * return. Meta files get two control-flow passes. The first pass collects registered argument
 * sets. The second reads `expectedReturnValues` calls and is handed those sets when it is built.
 * Other PHP files contribute the `ExpectedValues` attributes on their top-level functions. Each
 * key's list has duplicates removed before it is stored, and values are serialized with the
 * arguments index externalizer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpExpectedReturnValuesIndex extends FileBasedIndexExtension<String, Collection<PhpExpectedFunctionArgument>> {
  @NotNull
  @NonNls public static final ID<String, Collection<PhpExpectedFunctionArgument>> KEY =
    ID.create("php.expected.function.return.values");

  /**
   * Fully qualified attribute name passed to `getAttributes`, so only this exact attribute is
   * read.
   */
  private static final String EXPECTED_VALUES_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\ExpectedValues";

  @NotNull
  @Override
  public ID<String, Collection<PhpExpectedFunctionArgument>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, Collection<PhpExpectedFunctionArgument>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @NotNull
      @Override
      public Map<String, Collection<PhpExpectedFunctionArgument>> map(@NotNull FileContent inputData) {
        Map<String, Collection<PhpExpectedFunctionArgument>> map = new HashMap<>();
        PsiFile file = inputData.getPsiFile();

        // The order matters: the second collector gets the registered argument map in its
        // constructor, so that map must be filled by the first pass before it is built.
        if ((file instanceof PhpFile) && PhpParameterBasedTypeProvider.isMeta(file)) {
          PhpMetaRegisteredArgumentsSetCollector registeredArgumentsSetCollector = new PhpMetaRegisteredArgumentsSetCollector();
          PhpControlFlowUtil.processFile((PhpFile) file, registeredArgumentsSetCollector);
          //noinspection CastToIncompatibleInterface
          PhpControlFlowUtil.processFile(
            (PhpFile) file,
            new PhpExpectedReturnValuesCollector(map, registeredArgumentsSetCollector.getRegisteredArguments())
          );
        }
        else {
          // Every function's attributes are read with index 0. Several attributes on one function
          // append to the same list under its FQN.
          for (Function function : PhpFuncGetArgUsageProvider.findTopLevelFunctions(file)) {
            expectedValuesFromAttributes(function, 0).forEach(
              expectedArgument -> map.computeIfAbsent(function.getFQN(), k -> new ArrayList<>()).add((expectedArgument))
            );
          }
        }

        // Each list passes through `distinct`, which relies on `PhpExpectedFunctionArgument`
        // equality. For example, two equal values `[1, 1]` are stored as `[1]`. The result is a
        // new map rather than the working one.
        return StreamEx.of(map.entrySet()).toMap(Map.Entry::getKey, e -> e.getValue().stream().distinct().collect(Collectors.toList()));
      }
    };
  }

  /**
   * Expands every `ExpectedValues` attribute on the owner and concatenates their arguments. It is
   * public, so callers can pass a real parameter index instead of 0.
   */
  @NotNull
  public static Stream<PhpExpectedFunctionArgument> expectedValuesFromAttributes(PhpAttributesOwner attributesOwner, int index) {
    return attributesOwner.getAttributes(EXPECTED_VALUES_ATTRIBUTE_FQN).stream()
      .flatMap(attr -> createExpectedArguments(attr, index).stream());
  }

  @NotNull
  private static Collection<PhpExpectedFunctionArgument> createExpectedArguments(PhpAttribute attribute, int index) {
    // Only the attribute's first argument is read. A name identifier exists only when that
    // argument is named, and `parameterName` stays null for a positional argument.
    PsiElement argument = attribute.getParameter(0);
    PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
    String parameterName  = nameIdentifier != null ? nameIdentifier.getText() : null;

    // When the argument is named `flags`, every argument built from it is created with the flag
    // set. Positional and `values` arguments go through the same branch with the flag cleared.
    boolean flag = parameterName != null && parameterName.equals("flags");
    if (parameterName == null || flag || parameterName.equals("values")) {

      // An array literal yields one argument per element. A constant or class constant yields one
      // argument that holds only its signature.
      if (argument instanceof ArrayCreationExpression) {
        return createExpectedArgumentsFromArray(index, argument, flag);
      }
      else if (argument instanceof ConstantReference || argument instanceof ClassConstantReference) {
        return Collections.singletonList(
          new PhpExpectedFunctionValuesFromConstantArguments(((PhpReference)argument).getSignature(), index, flag, true)
        );
      }
    }
    else if (argument instanceof ClassConstantReference) {
      // `tryCast` gives null when the class part is not a plain `ClassReference`, and that case
      // ends in the empty list.
      ClassReference classReference = ObjectUtils.tryCast(((ClassConstantReference)argument).getClassReference(), ClassReference.class);
      if (classReference != null) {
        return Collections.singletonList(new PhpExpectedFunctionConstantsFromClassArgument(
          classReference.getFQN(),
          index,
          parameterName.equals("flagsFromClass"),
          true
        ));
      }
    }
    // Forms not matched above yield nothing rather than an error.
    return Collections.emptyList();
  }

  @NotNull
  public static List<PhpExpectedFunctionArgument> createExpectedArgumentsFromArray(int index, PsiElement argument, boolean flag) {
    List<PhpExpectedFunctionArgument> res = new ArrayList<>();
    // Only children of type `ARRAY_VALUE` are visited, and each one's first child is the value
    // expression that gets converted.
    for (PsiElement value : PhpPsiUtil.getChildren(argument, e -> PhpPsiUtil.isOfType(e, PhpElementTypes.ARRAY_VALUE))) {
      PsiElement child = value.getFirstChild();
      // skip overly long values
      if (child.getTextRange().getLength() > 1000) continue;
      // The same index is passed for both index positions of `getExpectedArgument`.
      res.add(PhpExpectedFunctionArgumentsIndex.getExpectedArgument(child, index, index, null, flag, true));
    }
    return res;
  }

  /**
   * Handles meta calls named `expectedReturnValues`. The first parameter names the target
   * function, and every following parameter is an expected return value.
   */
  private final static class PhpExpectedReturnValuesCollector extends PhpExpectedFunctionArgumentsCollector {
    private static final String POSSIBLE_RETURN_VALUES_NAME = "expectedReturnValues";

    private PhpExpectedReturnValuesCollector(
      Map<String, Collection<PhpExpectedFunctionArgument>> map,
      Map<String, Collection<PhpExpectedFunctionArgument>> arguments
    ) {
      super(map, arguments);
    }

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      PsiElement target = getMetaFunctionTargetWithName(instruction, POSSIBLE_RETURN_VALUES_NAME);
      String fqn = getFQN(target);
      // Calls that are not `expectedReturnValues`, or whose target has no FQN, are skipped.
      // Returning true keeps the traversal going.
      if (fqn == null) return true;

      PsiElement[] parameters = instruction.getFunctionReference().getParameters();
      // A call with only the target parameter has no values to record.
      if (parameters.length < 2) return true;

      // For `expectedReturnValues(\foo(), 1, 2)`, the sub-array is `[1, 2]` and it is converted
      // with index 0.
      PsiElement[] subArray = Arrays.copyOfRange(parameters, 1, parameters.length);
      Collection<PhpExpectedFunctionArgument> arguments = getExpectedArguments(subArray, 0);

      // Values are appended, so several calls for the same FQN merge into one list, which is
      // de-duplicated later in `map`.
      myMap
        .computeIfAbsent(fqn, k -> new SmartList<>())
        .addAll(arguments);

      // After a match is recorded, the base collector also handles the call. Calls that return
      // early above skip it.
      return super.processPhpCallInstruction(instruction);
    }
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<Collection<PhpExpectedFunctionArgument>> getValueExternalizer() {
    return PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Raising this number makes the platform rebuild stored data, which is needed whenever the
    // indexer or value format changes.
    return 4;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    // Uses the same PHP file filter as the constant name index.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // True because the indexer parses each file's PSI.
    return true;
  }
}
