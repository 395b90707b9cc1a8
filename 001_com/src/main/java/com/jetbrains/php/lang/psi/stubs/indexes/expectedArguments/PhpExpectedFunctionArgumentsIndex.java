/*
 * Builds a file-based index that maps a function FQN to the argument values expected at its
 * parameters. Each PHP file goes down one of two paths: meta files, as judged by isMeta, are read
 * by two control-flow passes; other files have their top-level functions' parameter defaults and
 * attributes read. Per-key results are deduplicated, and EXTERNALIZER writes each one as a kind
 * ordinal, a common header and a kind-specific payload. On the query side, getUnpackedArguments
 * and unpackArguments read the stored values for a key and expand the unwrapped arguments against
 * a project.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCollectionExternalizer;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExpectedFunctionArgumentsIndex extends FileBasedIndexExtension<String, Collection<PhpExpectedFunctionArgument>> {

  /**
   * References whose namespace equals this string take their FQN through getImmediateFQN instead
   * of getFQN, and metaFunctionWithName requires it as the function's namespace.
   */
  private static final String META_NAMESPACE = "\\PHPSTORM_META\\";

  @NonNls public static final ID<String, Collection<PhpExpectedFunctionArgument>> KEY = ID.create("php.expected.function.arguments");

  /**
   * The kind ordinal, index, order, flag, argument set and attribute marker come first, and then
   * the kind's payload. read must consume the fields in exactly the order save writes them.
   */
  public static final DataExternalizer<PhpExpectedFunctionArgument> EXTERNALIZER = new DataExternalizer<>() {

    @Override
    public void save(@NotNull DataOutput out, PhpExpectedFunctionArgument value) throws IOException {
      // The kind is stored as an enum ordinal, so read depends on Kind keeping its constant order.
      PhpExpectedFunctionArgumentsIndex.Kind kind = getKind(value);
      out.writeInt(kind.ordinal());
      out.writeInt(value.getArgumentIndex());
      out.writeInt(value.getOrder());
      out.writeBoolean(value.isFlag());
      // A null argument set is written as an empty string, and read turns it back into null with
      // nullize.
      out.writeUTF(StringUtil.notNullize(value.getArgumentSet()));
      out.writeBoolean(value.isFromAttribute());

      // Any-expression arguments carry no payload, and read returns the shared INSTANCE,
      // discarding the header fields it has just read.
      if (value instanceof PhpAnyExpressionArgument) {
        return;
      }

      if (value instanceof PhpExpectedFunctionClassConstantArgument) {
        // The class FQN is written before the constant name, matching the order of the two readUTF
        // calls passed to the constructor in read.
        out.writeUTF(((PhpExpectedFunctionClassConstantArgument)value).getClassFqn());
        out.writeUTF(((PhpExpectedFunctionClassConstantArgument)value).getConstantName());
      }
      else if (value instanceof PhpExpectedFunctionScalarArgument) {
        // The value is written before the type. In read, the first readUTF argument becomes the
        // value and the second the type, because Java evaluates arguments left to right.
        out.writeUTF(value.getValue());
        out.writeUTF(((PhpExpectedFunctionScalarArgument)value).getType());
      }
      else if (value instanceof PhpExpectedFunctionConstantsFromClassArgument) {
        // Kinds with one value
        out.writeUTF(value.getValue());
      }
      else {
        // Kinds with only value: PhpExpectedFunctionValuesFromConstantArguments, PhpExpectedFunctionConstantArgument
        out.writeUTF(value.getValue());
      }
    }

    @Override
    public PhpExpectedFunctionArgument read(@NotNull DataInput in) throws IOException {
      // The stored ordinal picks the constant from values(), so the enum's declaration order is
      // part of the stored format.
      PhpExpectedFunctionArgumentsIndex.Kind kind = PhpExpectedFunctionArgumentsIndex.Kind.values()[in.readInt()];
      int argumentIndex = in.readInt();
      int order = in.readInt();
      boolean flag = in.readBoolean();
      String argumentSet = StringUtil.nullize(in.readUTF());
      boolean fromAttribute = in.readBoolean();

      return switch (kind) {
        case ANY_EXPRESSION -> PhpAnyExpressionArgument.INSTANCE;

        // The two readUTF calls are evaluated in argument order, so the first yields the value and
        // the second the type.
        case SCALAR -> new PhpExpectedFunctionScalarArgument(
          in.readUTF(), argumentIndex, order, argumentSet, flag, in.readUTF(), fromAttribute);

        case CONSTANT -> new PhpExpectedFunctionConstantArgument(
          in.readUTF(), argumentIndex, order, argumentSet, flag, fromAttribute);

        case CLASS_CONSTANT -> new PhpExpectedFunctionClassConstantArgument(
          in.readUTF(), in.readUTF(), argumentIndex, order, argumentSet, flag, fromAttribute);

        // These two kinds are rebuilt without order or argument set, so those header values are
        // read and dropped.
        case CONSTANTS_FROM_CLASS -> new PhpExpectedFunctionConstantsFromClassArgument(
          in.readUTF(), argumentIndex, flag, fromAttribute);

        case VALUES_FROM_CONSTANT -> new PhpExpectedFunctionValuesFromConstantArguments(
          in.readUTF(), argumentIndex, flag, fromAttribute);
      };
    }
  };

  /**
   * Wraps the per-element externalizer for whole collections, creating a SmartList when the size
   * is 1 and otherwise an ArrayList sized up front.
   */
  public static final PhpCollectionExternalizer<PhpExpectedFunctionArgument> VALUE_EXTERNALIZER = new PhpCollectionExternalizer<>(
    EXTERNALIZER, size -> {
    return size == 1 ? new SmartList<>() : new ArrayList<>(size);
  });

  @Override
  public @NotNull ID<String, Collection<PhpExpectedFunctionArgument>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpExpectedFunctionArgument>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Collection<PhpExpectedFunctionArgument>> map(@NotNull FileContent inputData) {
        // Collects arguments per function FQN for this one file. Each list may gather duplicates
        // from several sources before the final step.
        Map<String, Collection<PhpExpectedFunctionArgument>> map = new HashMap<>();
        PsiFile psiFile = inputData.getPsiFile();

        if (psiFile instanceof PhpFile) {
          // Meta files are read only through the meta collectors, so functions declared in them do
          // not contribute default values.
          if (PhpParameterBasedTypeProvider.isMeta(psiFile)) {
            collectRegisteredExpectedArgumentsFromMeta((PhpFile) psiFile, map);
          }
          else {
            collectExpectedArgumentsFromParametersDefaultValues((PhpFile) psiFile, map);
          }
        }

        // Every value list is deduplicated with distinct, which keeps the first occurrence of
        // equal arguments and their order.
        return StreamEx.of(map.entrySet())
          .toMap(Map.Entry::getKey, e -> e.getValue().stream().distinct().collect(Collectors.toList()));
      }
    };
  }

  /**
   * For each parameter i of each top-level function, the default value is split on | operands and
   * then filtered. For example, with $m = \A::X | \A::Y at index 0, both operands are kept, giving
   * two class-constant arguments with order 0, a null set and flag true. Values derived from the
   * parameter's attributes are appended whether or not a default exists.
   */
  private static void collectExpectedArgumentsFromParametersDefaultValues(PhpFile phpFile,
                                                                          Map<String, Collection<PhpExpectedFunctionArgument>> map) {
    Collection<? extends Function> functions = PhpFuncGetArgUsageProvider.findTopLevelFunctions(phpFile).toList();
    for (Function function : functions) {
      String functionFQN = function.getFQN();
      Parameter[] parameters = function.getParameters();

      for (int i = 0; i < parameters.length; i++) {
        PsiElement defaultValue = parameters[i].getDefaultValue();
        if (defaultValue != null) {
          // The filter runs before getExpectedFunctionArguments counts the operands, so the flag
          // reflects only kept operands. With \A::X | $b, only \A::X survives, and its flag is
          // false.
          Collection<PsiElement> parameterValues = ContainerUtil.filter(unwrapOperands(defaultValue),
                                                                        PhpExpectedFunctionArgumentsIndex::canBeResolvedAbsolutely);
          if (!parameterValues.isEmpty()) {
            map.computeIfAbsent(functionFQN, s -> new SmartList<>()).addAll(getExpectedFunctionArguments(parameterValues, i, 0, null));
          }
        }

        // Attribute-derived values go into the same per-function list, which is created here only
        // if no default value created it first.
        PhpExpectedReturnValuesIndex.expectedValuesFromAttributes(parameters[i], i)
          .forEach(e -> map.computeIfAbsent(functionFQN, s -> new ArrayList<>()).add(e));
      }
    }
  }

  /**
   * Accepts constant references written with an absolute name, class constants whose class
   * reference is an absolute ClassReference, and number or string literals. Everything else is
   * rejected.
   */
  private static boolean canBeResolvedAbsolutely(PsiElement element) {
    if (element instanceof ConstantReference) {
      return ((PhpReference)element).isAbsolute();
    }

    if (element instanceof ClassConstantReference) {
      PhpExpression classReference = ((ClassConstantReference)element).getClassReference();
      return classReference instanceof ClassReference && ((ClassReference)classReference).isAbsolute();
    }

    return PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER, PhpElementTypes.STRING);
  }

  /**
   * The first pass gathers the registered argument sets, and the second collector is built from
   * them. Because of that dependency, the two passes must run in this order.
   */
  private static void collectRegisteredExpectedArgumentsFromMeta(PhpFile phpFile,
                                                                 Map<String, Collection<PhpExpectedFunctionArgument>> map) {
    PhpMetaRegisteredArgumentsSetCollector collector = new PhpMetaRegisteredArgumentsSetCollector();
    PhpControlFlowUtil.processFile(phpFile, collector);

    PhpExpectedFunctionArgumentsCollector controlFlowEngineInstructionsHandler =
      new PhpExpectedFunctionArgumentsCollector(map, collector.getRegisteredArguments());
    PhpControlFlowUtil.processFile(phpFile, controlFlowEngineInstructionsHandler);
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpExpectedFunctionArgument>> getValueExternalizer() {
    return VALUE_EXTERNALIZER;
  }

  /**
   * Each type check runs in turn, and any argument matching none of the first five is classified
   * as CLASS_CONSTANT.
   */
  public static @NotNull Kind getKind(@NotNull PhpExpectedFunctionArgument argument) {
    if (argument instanceof PhpAnyExpressionArgument) {
      return Kind.ANY_EXPRESSION;
    }
    if (argument instanceof PhpExpectedFunctionScalarArgument) {
      return Kind.SCALAR;
    }
    if (argument instanceof PhpExpectedFunctionConstantArgument) {
      return Kind.CONSTANT;
    }
    if (argument instanceof PhpExpectedFunctionConstantsFromClassArgument) {
      return Kind.CONSTANTS_FROM_CLASS;
    }
    if (argument instanceof PhpExpectedFunctionValuesFromConstantArguments) {
      return Kind.VALUES_FROM_CONSTANT;
    }
    return Kind.CLASS_CONSTANT;
  }

  /**
   * Splits the bitwise-or operands of a {@link BinaryExpression} into separate entries and produces an expected argument
   * for each of them.
   */
  public static @NotNull Collection<PhpExpectedFunctionArgument> getExpectedFunctionArguments(@NotNull PsiElement parameter,
                                                                                              int parameterIndex,
                                                                                              int order,
                                                                                              @Nullable String argumentsSet) {
    return getExpectedFunctionArguments(unwrapOperands(parameter), parameterIndex, order, argumentsSet);
  }

  /**
   * Walks up the parents looking for a PhpAttribute, stopping at a FunctionReference, and treats a
   * found attribute as marking the argument as coming from an attribute.
   */
  public static @NotNull PhpExpectedFunctionArgument getExpectedArgument(@NotNull PsiElement parameter,
                                                                         int parameterIndex,
                                                                         int order,
                                                                         @Nullable String argumentsSet,
                                                                         boolean flag) {
    var attributeParent = PhpPsiUtil.getParentByCondition(parameter, false,
                                                          er -> er instanceof PhpAttribute, FunctionReference.INSTANCEOF);
    boolean isNamedAttributeParameter = attributeParent != null;

    return getExpectedArgument(parameter, parameterIndex, order, argumentsSet, flag, isNamedAttributeParameter);
  }

  public static @NotNull PhpExpectedFunctionArgument getExpectedArgument(@NonNls PsiElement parameter,
                                                                         int parameterIndex,
                                                                         int order,
                                                                         @Nullable String argumentsSet,
                                                                         boolean flag,
                                                                         boolean isAttribute) {
    return getExpectedArgument(parameter, parameterIndex, order, argumentsSet, flag, isAttribute, false);
  }

  /**
   * Tries a class constant first, which needs a ClassReference qualifier plus a known class FQN
   * and constant name. It then tries a constant with a known FQN, and otherwise falls back to a
   * scalar built from the element's text. A field reference uses its name as the scalar value when
   * that name is not null.
   */
  public static @NotNull PhpExpectedFunctionArgument getExpectedArgument(@NonNls PsiElement parameter,
                                                                         int parameterIndex,
                                                                         int order,
                                                                         @Nullable String argumentsSet,
                                                                         boolean flag,
                                                                         boolean isAttribute,
                                                                         boolean isObjectShape) {
    String value;
    if (parameter instanceof ClassConstantReference) {
      PhpExpression classReference = ((ClassConstantReference)parameter).getClassReference();
      if (classReference instanceof ClassReference) {
        String classFQN = getFqnMetaAware((PhpReference)classReference);
        String constantName = ((ClassConstantReference)parameter).getName();
        if (classFQN != null && constantName != null) {
          return new PhpExpectedFunctionClassConstantArgument(classFQN, constantName,
                                                              parameterIndex, order, argumentsSet, flag, isAttribute);
        }
      }
    }
    if (parameter instanceof ConstantReference) {
      value = getFqnMetaAware((PhpReference)parameter);
      if (value != null) {
        return new PhpExpectedFunctionConstantArgument(value, parameterIndex, order, argumentsSet, flag, isAttribute);
      }
    }

    // For object shapes, the surrounding quotes are removed: the literal 'foo' gives foo.
    // Otherwise the raw text, quotes included, is kept.
    value = isObjectShape ? StringUtil.unquoteString(parameter.getText()) : parameter.getText();
    if (parameter instanceof FieldReference) {
      String name = ((FieldReference)parameter).getName();
      if (name != null) {
        value = name;
      }
    }
    // Object shapes use PhpType.EMPTY. Elements that are not typed get no type, which the
    // constructor call below stores as an empty type string.
    PhpType type = isObjectShape ? PhpType.EMPTY : (parameter instanceof PhpTypedElement ? ((PhpTypedElement)parameter).getType() : null);
    return new PhpExpectedFunctionScalarArgument(value, parameterIndex, order, argumentsSet, flag,
                                                 type != null ? type.toString() : "", isAttribute);
  }

  private static @NotNull Collection<PhpExpectedFunctionArgument> getExpectedFunctionArguments(@NotNull Collection<? extends PsiElement> parameters,
                                                                                               int parameterIndex,
                                                                                               int order,
                                                                                               @Nullable String argumentsSet) {
    // The flag marks arguments that came from a | combination, and it is true only when more than
    // one element is passed in.
    boolean flag = parameters.size() > 1;
    return ContainerUtil.map(parameters, parameter -> {
      return getExpectedArgument(parameter, parameterIndex, order, argumentsSet, flag);
    });
  }

  private static @Nullable String getFqnMetaAware(PhpReference reference) {
    // Inside the meta namespace, the immediate FQN is used. For any other namespace, the
    // reference's normal FQN is returned.
    return reference.getNamespaceName().equals(META_NAMESPACE) ? PhpCodeInsightUtil.getImmediateFQN(reference) : reference.getFQN();
  }

  /**
   * Flattens nested bit-or expressions recursively, so A | B | C yields [A, B, C] whatever way the
   * binaries are nested. Only PhpExpression children are visited, which skips the operator token.
   * Any other element comes back as a single-element list.
   */
  public static @NotNull Collection<PsiElement> unwrapOperands(PsiElement parameter) {
    List<PsiElement> associatedParameters = new SmartList<>();

    if (parameter instanceof BinaryExpression && ((BinaryExpression)parameter).getOperationType() == PhpTokenTypes.opBIT_OR) {
      for (PsiElement operand: PhpPsiUtil.getChildren(parameter, PhpExpression.INSTANCEOF)) {
        associatedParameters.addAll(unwrapOperands(operand));
      }
    }
    else {
      associatedParameters.add(parameter);
    }

    return associatedParameters;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Keys are function FQN strings stored through the string enumerator descriptor.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public int getVersion() {
    return 14;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Reuses the PHP file filter of the constant name index, so only files that filter accepts are
    // indexed.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer reads the parsed PSI of each file, so results depend on file content.
    return true;
  }

  /**
   * Requires the name to match according to PhpLangUtil.equalsClassNames and the namespace to
   * equal the meta namespace exactly.
   */
  public static boolean metaFunctionWithName(FunctionReference functionReference, String functionName) {
    return PhpLangUtil.equalsClassNames(functionReference.getName(), functionName) &&
           META_NAMESPACE.equals(functionReference.getNamespaceName());
  }

  /**
   * Collects the values stored under the FQN in every file of the project's all-scope for the
   * given index ID, which may be any index with this value type. It then flattens them and expands
   * unwrapped entries.
   */
  public static List<PhpExpectedFunctionArgument> getUnpackedArguments(Project project,
                                                                       String expectedFqn,
                                                                       ID<? super String, ? extends Collection<PhpExpectedFunctionArgument>> id) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    Collection<Collection<PhpExpectedFunctionArgument>> values = index.getValues(id, expectedFqn, scope);

    return unpackArguments(project, values.stream().flatMap(Collection::stream));
  }

  /**
   * Replaces each unwrapped argument with the list its getArguments returns for the project and
   * passes all other arguments through unchanged. No deduplication happens at this step.
   */
  public static List<PhpExpectedFunctionArgument> unpackArguments(Project project, Stream<PhpExpectedFunctionArgument> stream) {
    return stream
      .flatMap(e -> e instanceof PhpExpectedFunctionArgumentUnwrapped ? ((PhpExpectedFunctionArgumentUnwrapped)e).getArguments(project).stream() : Stream.of(e))
      .collect(Collectors.toList());
  }

  /**
   * Tags each serialized argument, and its ordinal is what EXTERNALIZER writes and reads back.
   */
  public enum Kind {
    ANY_EXPRESSION,
    SCALAR,
    CONSTANT,
    CLASS_CONSTANT,
    CONSTANTS_FROM_CLASS,
    VALUES_FROM_CONSTANT
  }
}
