/*
 * Builds a file-based index from a function name to records of functions declared as exit points,
 * together with their expected arguments. In meta files, a control-flow walk inspects every call.
 * It turns each exitPoint meta call into a record built from its first argument. In other files,
 * records come from attributes on top-level functions. The indexer groups records by function
 * name, and the externalizer stores each record field by field.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Key - function name, value - PhpExitPointFunctionData
 */
public final class PhpExitPointFunctionIndex extends FileBasedIndexExtension<String, Collection<PhpExitPointFunctionData>> {
  @NonNls public static final ID<String, Collection<PhpExitPointFunctionData>> KEY = ID.create("php.exit.point.function.index");

  /**
   * Name of the meta call that createExitPointFunctionData recognises; only calls with this name
   * produce records.
   */
  public static final String EXIT_POINT_FUNCTION_NAME = "exitPoint";

  /**
   * Serializes one record as a presence flag, then the class name only when present, then the
   * function name, namespace, attribute flag and expected arguments. The argument list is
   * delegated to the externalizer of PhpExpectedFunctionArgumentsIndex. read mirrors this order
   * exactly, so a change on one side must be matched on the other and needs a version bump.
   */
  private static final DataExternalizer<PhpExitPointFunctionData> MY_EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(@NotNull DataOutput out, PhpExitPointFunctionData data) throws IOException {
      String className = data.getClassName();
      out.writeBoolean(className != null);
      if (className != null) {
        out.writeUTF(className);
      }
      out.writeUTF(data.getFunctionName());
      out.writeUTF(data.getNamespaceFQN());
      out.writeBoolean(data.fromAttribute());
      PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER.save(out, data.getExpectedFunctionArguments());
    }

    @Override
    public PhpExitPointFunctionData read(@NotNull DataInput in) throws IOException {
      boolean isClass = in.readBoolean();
      String fqn = isClass ? in.readUTF() : null;
      String methodName = in.readUTF();
      String namespace = in.readUTF();
      boolean fromAttribute = in.readBoolean();
      Collection<PhpExpectedFunctionArgument> expectedArguments = PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER.read(in);

      return new PhpExitPointFunctionData(fqn, methodName, namespace, fromAttribute, expectedArguments);
    }
  };

  /**
   * Serializes a whole value collection with MY_EXTERNALIZER, given ArrayList::new as the
   * collection factory.
   */
  public static final PhpCollectionExternalizer<PhpExitPointFunctionData>
    COLLECTION_EXTERNALIZER = new PhpCollectionExternalizer<>(MY_EXTERNALIZER, ArrayList::new);

  /**
   * A meta file is handled only through the control-flow collector and never through attributes.
   * Any other file contributes the exit data found in attributes of the top-level functions
   * returned by PhpFuncGetArgUsageProvider.
   */
  private Collection<PhpExitPointFunctionData> collectValues(@NotNull PhpFile file) {
    if (PhpParameterBasedTypeProvider.isMeta(file)) {
      PhpMetaExitPointFunctionCollector registeredArgumentsSetCollector = new PhpMetaExitPointFunctionCollector();
      PhpControlFlowUtil.processFile(file, registeredArgumentsSetCollector);
      return registeredArgumentsSetCollector.myRegisteredArguments;
    }

    return PhpFuncGetArgUsageProvider.findTopLevelFunctions(file)
      .flatMap(f -> PhpAttributeExpectedArgumentsProvider.INSTANCE.getExitDataFromAttributes(f).stream())
      .collect(Collectors.toList());
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpExitPointFunctionData>, FileContent> getIndexer() {
    return inputData -> {
      PsiFile file = inputData.getPsiFile();
      // PSI that is not a PHP file yields no entries.
      if (!(file instanceof PhpFile)) {
        return Collections.emptyMap();
      }

      Collection<PhpExitPointFunctionData> values = collectValues((PhpFile)file);
      // Keys by function name alone, so one key can hold several records. For example, methods
      // named foo in two different classes both land under "foo".
      Map<String, Collection<PhpExitPointFunctionData>> m = new HashMap<>();
      for (var value : values) {
        m.computeIfAbsent(value.getFunctionName(), a-> new ArrayList<>())
          .add(value);
      }
      return m;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull ID<String, Collection<PhpExitPointFunctionData>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpExitPointFunctionData>> getValueExternalizer() {
    return COLLECTION_EXTERNALIZER;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  /**
   * Returns null unless the reference is the exitPoint meta call and its first argument is a named
   * function or method reference. For a method called on a ClassReference, both the namespace and
   * the class name come from that class reference. For example, exitPoint(Foo::bar()) gives class
   * Foo and function bar. Otherwise the class name is null and the namespace comes from the
   * argument itself. Records made here always have the attribute flag set to false.
   */
  private static @Nullable PhpExitPointFunctionData createExitPointFunctionData(FunctionReference reference) {
    if (!PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(reference, PhpExitPointFunctionIndex.EXIT_POINT_FUNCTION_NAME)) {
      return null;
    }

    FunctionReference parameter = ObjectUtils.tryCast(reference.getParameter(0), FunctionReference.class);
    if (parameter == null) return null;

    ClassReference classReference = parameter instanceof MethodReference ? ObjectUtils.tryCast(((MethodReference)parameter).getClassReference(), ClassReference.class) : null;

    String methodName = parameter.getName();
    String namespaceFQN = classReference != null ? classReference.getImmediateNamespaceName() : parameter.getImmediateNamespaceName();
    if (methodName == null) {
      return null;
    }
    String className = classReference != null ? classReference.getName() : null;

    return new PhpExitPointFunctionData(className, methodName, namespaceFQN, false, PhpMetaExpectedArgumentsProvider.META_INSTANCE.getExpectedArguments(parameter));
  }

  @Override
  public int getVersion() {
    // Must be raised whenever the indexed records or their serialized layout change, so that
    // stored data is rebuilt.
    return 10;
  }

  /**
   * Adds a record to myRegisteredArguments for each recognised exitPoint call; collectValues
   * returns that list directly after the walk. The processor always returns true, so every call in
   * the file is visited.
   */
  static class PhpMetaExitPointFunctionCollector extends PhpInstructionProcessor {
    private final Collection<PhpExitPointFunctionData> myRegisteredArguments = new ArrayList<>();

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      PhpExitPointFunctionData data = createExitPointFunctionData(instruction.getFunctionReference());
      if (data == null) return true;

      myRegisteredArguments.add(data);

      return true;
    }
  }

}
