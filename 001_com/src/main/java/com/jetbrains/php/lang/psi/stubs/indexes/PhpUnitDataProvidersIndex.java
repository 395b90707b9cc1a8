/*
 * Builds a file-based index over PHP test classes that maps a data provider method name to the
 * test methods that use it. Usages come from `@dataProvider` doc tags and from the PHPUnit
 * `DataProvider` and `DataProviderExternal` attributes. The indexer walks each test class's own
 * methods, collects (provider class FQN, provider method name) pairs and files a
 * `DataProviderUsage` under the provider name. `getDataProviderUsages` runs the reverse lookup at
 * query time: it resolves the recorded test methods through `PhpIndex` and keeps those whose
 * recorded provider class is the provider's class or inherits the provider without redeclaring it.
 * Stored values are written and read by the nested externalizer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitDataProvidersIndex extends FileBasedIndexExtension<String, Set<PhpUnitDataProvidersIndex.DataProviderUsage>> {
  /**
   * Index identifier. Keys are bare data provider method names and values are the usages recorded
   * under that name.
   */
  @NonNls public static final ID<String, Set<DataProviderUsage>> KEY = ID.create("php.unit.data.providers");
  /**
   * Fully qualified attribute names passed to `getAttributes`. The first names a provider in the
   * test's own class and the second names a provider in a given class.
   */
  private static final String PHPUNIT_DATA_PROVIDER_ATTRIBUTE = "\\PHPUnit\\Framework\\Attributes\\DataProvider";
  private static final String PHPUNIT_DATA_PROVIDER_EXTERNAL_ATTRIBUTE = "\\PHPUnit\\Framework\\Attributes\\DataProviderExternal";

  @Override
  public @NotNull ID<String, Set<DataProviderUsage>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Set<DataProviderUsage>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Set<DataProviderUsage>> map(@NotNull FileContent inputData) {
        // Collects usages across every class in the file, so one provider name can gather usages
        // from several test methods.
        Map<String, Set<DataProviderUsage>> map = new HashMap<>();
        for (PhpClass clazz : PhpPsiUtil.findAllClasses(inputData.getPsiFile())) {
          if (!TestFinderHelper.isTest(clazz)) continue;
          // `getOwnMethods` is reached through `PhpClassImpl`, so a test class of any other
          // implementation contributes nothing.
          PhpClassImpl castedClazz = ObjectUtils.tryCast(clazz, PhpClassImpl.class);
          if (castedClazz == null) continue;

          for (Method method : castedClazz.getOwnMethods()) {
            PhpDocComment docComment = method.getDocComment();
            // The set merges a provider named both in a doc tag and in an attribute into one
            // (class FQN, method name) pair.
            Set<Pair<String, String>> dataProviders = new HashSet<>();
            dataProviders.addAll(getDataProvidersFromDocComment(method, docComment));
            dataProviders.addAll(getDataProvidersFromAttributes(method));
            for (Pair<String, String> dataProvider : dataProviders) {
              // Keyed by the provider's method name only, with its class FQN kept in the usage.
              // For example, `FooTest::testAdd` carrying `#[DataProvider('additions')]` adds
              // (`\FooTest`, `testAdd`, `\FooTest`) under the key `additions`.
              map.computeIfAbsent(dataProvider.second, e -> new HashSet<>()).add(
                new DataProviderUsage(castedClazz.getFQN(), method.getName(), dataProvider.first));
            }
          }
        }
        return map;
      }
    };
  }

  private static @NotNull Set<Pair<String, String>> getDataProvidersFromAttributes(@NotNull Method method) {
    Set<Pair<String, String>> classFqnAnNames = new HashSet<>();
    for (PhpAttribute dataProviderAttribute : method.getAttributes(PHPUNIT_DATA_PROVIDER_ATTRIBUTE)) {
      // Takes the argument named `methodName`, or else the first positional one.
      var firstArgument = getAttributeArgument(dataProviderAttribute, "methodName", 0);
      if (firstArgument == null) continue;

      PhpExpectedFunctionScalarArgument methodNameArgument = ObjectUtils.tryCast(firstArgument, PhpExpectedFunctionScalarArgument.class);
      // Only string literals count, and the quotes are stripped. The provider class is taken to be
      // the test method's own class.
      if (method.getContainingClass() != null && methodNameArgument != null && methodNameArgument.isStringLiteral()) {
        classFqnAnNames.add(Pair.create(method.getContainingClass().getFQN(), StringUtil.unquoteString(methodNameArgument.getValue())));
      }
    }
    for (PhpAttribute dataProviderAttribute : method.getAttributes(PHPUNIT_DATA_PROVIDER_EXTERNAL_ATTRIBUTE)) {
      // The class comes from the argument named `className` or position 0, and the method name
      // comes from `methodName` or position 1.
      var classNameArgument = getAttributeArgument(dataProviderAttribute, "className", 0);
      if (classNameArgument == null) continue;
      String classFqn = extractClassFqn(classNameArgument);
      if (classFqn == null) continue;

      var functionNameArgument = getAttributeArgument(dataProviderAttribute, "methodName", 1);

      PhpExpectedFunctionScalarArgument methodNameArgument = ObjectUtils.tryCast(functionNameArgument, PhpExpectedFunctionScalarArgument.class);
      if (method.getContainingClass() != null && methodNameArgument != null && methodNameArgument.isStringLiteral()) {
        classFqnAnNames.add(Pair.create(classFqn, StringUtil.unquoteString(methodNameArgument.getValue())));
      }
    }
    return classFqnAnNames;
  }

  private static @Nullable String extractClassFqn(PhpExpectedFunctionArgument classNameArgument) {
    // A string literal is accepted only when it is already fully qualified. Otherwise only a
    // `Foo::class` constant yields a class FQN. Any other argument gives null and the attribute is
    // skipped.
    if (classNameArgument instanceof PhpExpectedFunctionScalarArgument classNameScalarArgument && classNameScalarArgument.isStringLiteral()) {
      String value = StringUtil.unquoteString(classNameScalarArgument.getValue());
      return PhpLangUtil.isFqn(value) ? value : null;
    }
    else if (classNameArgument instanceof PhpExpectedFunctionClassConstantArgument classNameClassConstantArgument &&
        PhpLangUtil.equalsClassConstantNames("class", classNameClassConstantArgument.getConstantName())) {
      return classNameClassConstantArgument.getClassFqn();
    }
    return null;
  }

  public static @Nullable PhpExpectedFunctionArgument getAttributeArgument(@NotNull PhpAttribute attribute,
                                                                           @NotNull String argumentNameToSearch,
                                                                           int defaultArgumentIndex) {
    List<PhpAttribute.@NotNull PhpAttributeArgument> args = attribute.getArguments();
    // A named argument wins over position. For `#[DataProviderExternal(methodName: 'p', className:
    // X::class)]`, both values are found by name even though they are written in swapped order.
    PhpAttribute.PhpAttributeArgument argument =
      ContainerUtil.find(args, arg -> arg.getName().equals(argumentNameToSearch));
    if (argument != null) {
      return argument.getArgument();
    }

    // Falls back to the positional argument, or null when the attribute has too few arguments.
    return args.size() > defaultArgumentIndex ? args.get(defaultArgumentIndex).getArgument() : null;
  }

  private static @NotNull Set<Pair<String, String>> getDataProvidersFromDocComment(@NotNull Method method,
                                                                                   @Nullable PhpDocComment docComment) {
    // A method without a doc comment has no doc-tag providers.
    if (docComment == null) return Collections.emptySet();

    // Each `@dataProvider` tag counts only when its first PSI child is a `PhpDocRef`. The
    // reference is resolved against the test method's namespace, and pairs with an empty method
    // name are dropped.
    return StreamEx
      .of(docComment.getTagElementsByName("@dataProvider"))
      .map(PhpPsiElement::getFirstPsiChild)
      .select(PhpDocRef.class)
      .map(ref -> PhpUnitUtil.getClassFqnAndMethodName(ref, method.getNamespaceName()))
      .filter(it -> StringUtil.isNotEmpty(it.second))
      .collect(Collectors.toSet());
  }

  /**
   * Returns the test methods in project scope that declare the given method as their data
   * provider, each at most once.
   */
  public static Stream<Method> getDataProviderUsages(@NotNull Method dataProvider) {
    String dataProviderName = dataProvider.getName();

    GlobalSearchScope projectScope = GlobalSearchScope.projectScope(dataProvider.getProject());
    String dataProviderClassFqn = dataProvider.getContainingClass() != null ? dataProvider.getContainingClass().getFQN() : null;
    // A provider outside any class cannot be matched to a recorded class FQN, so it has no usages.
    if (dataProviderClassFqn == null) return Stream.empty();

    // The lookup is by name alone, so same-named providers in unrelated classes come back too and
    // must be filtered below.
    List<Set<DataProviderUsage>> usages = FileBasedIndex.getInstance().getValues(KEY, dataProviderName, projectScope);

    // Each usage expands into its resolved test methods and is keyed by its recorded provider FQN.
    // A test method is kept when that FQN equals the provider's class or when the hierarchy check
    // confirms that the provider is inherited unchanged.
    return StreamEx
      .of(usages)
      .flatMap(Set::stream)
      .mapToEntry(usage -> getMethods(usage, dataProvider.getProject()))
      .flatMapValues(methods -> methods)
      .mapKeys(usage -> usage.dataProviderFqn)
      .filter(e -> e.getValue().getContainingClass() != null)
      // We need extra check that the dataProvider is not overridden in the hierarchy
      .filter(e -> dataProviderClassFqn.equals(e.getKey()) ||
                   hasNonOverriddenMethodInHierarchy(e.getKey(), e.getValue().getContainingClass(), dataProvider))
      .values()
      .distinct();
  }

  /**
   * An FQN can resolve to several class definitions, so each one is searched for its own method of
   * the recorded name, and missing methods are dropped.
   */
  private static Stream<Method> getMethods(@NotNull DataProviderUsage usage, @NotNull Project project) {
    return PhpIndex.getInstance(project)
      .getClassesByFQN(usage.classFqn)
      .stream()
      .map(clazz -> clazz.findOwnMethodByName(usage.methodName))
      .filter(Objects::nonNull);
  }

  /**
   * A null provider FQN falls back to the test's class. `getOnlyItem` yields a class only when the
   * FQN resolves to exactly one.
   */
  private static boolean hasNonOverriddenMethodInHierarchy(@Nullable String dataProviderFqn,
                                                           @NotNull PhpClass usageClass,
                                                           @NotNull Method method) {
    var resolvedDataProvidersSet = dataProviderFqn != null ? PhpIndex.getInstance(usageClass.getProject()).getClassesByFQN(dataProviderFqn)
                                                           : Collections.singletonList(usageClass);
    var dataProviderClass = ContainerUtil.getOnlyItem(resolvedDataProvidersSet);

    // The provider's class must be a superclass of the resolved class, and a lookup by name there
    // must return this very method. For example, with `Child extends Base` and provider
    // `Base::cases`, a `Child` that does not redeclare `cases` resolves to `Base::cases` and
    // passes.
    return PhpClassHierarchyUtils.isSuperClass(method.getContainingClass(), dataProviderClass, false, false) &&
           dataProviderClass.findMethodByName(method.getName()) == method;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Provider names are stored through the string enumerator.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Set<DataProviderUsage>> getValueExternalizer() {
    return DataProviderUsageExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Stored data is tied to this number, so it must change whenever the indexed content or the
    // value format changes.
    return 4;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Only PHP files are indexed.
    return new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE);
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer parses PSI, so entries depend on file content.
    return true;
  }

  /**
   * `classFqn` and `methodName` locate the test method. `dataProviderFqn` is the class the
   * provider was named in and may be null.
   */
  public record DataProviderUsage(@NotNull String classFqn,
                                  @NotNull String methodName,
                                  @Nullable String dataProviderFqn) {
  }

  static class DataProviderUsageExternalizer implements DataExternalizer<Set<DataProviderUsage>> {
    public static final DataProviderUsageExternalizer INSTANCE = new DataProviderUsageExternalizer();

    @Override
    public void save(@NotNull DataOutput out, Set<DataProviderUsage> value) throws IOException {
      // Writes a count prefix followed by the items, which `read` consumes in the same order.
      out.writeInt(value.size());
      for (DataProviderUsage item : value) {
        saveItem(out, item);
      }
    }

    @Override
    public Set<DataProviderUsage> read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      // Presizes the set from the stored count.
      var result = new HashSet<DataProviderUsage>(size);
      for (int i = 0; i < size; i++) {
        result.add(readItem(in));
      }
      return result;
    }

    private static DataProviderUsage readItem(final DataInput in) throws IOException {
      String classFqn = in.readUTF();
      String methodName = in.readUTF();
      // Null was written as an empty string, so an empty string reads back as null.
      var dataProviderFqn = StringUtil.nullize(in.readUTF());
      return new DataProviderUsage(classFqn, methodName, dataProviderFqn);
    }

    private static void saveItem(final DataOutput out, final DataProviderUsage value) throws IOException {
      // The field order here must match `readItem`.
      out.writeUTF(value.classFqn);
      out.writeUTF(value.methodName);
      out.writeUTF(StringUtil.notNullize(value.dataProviderFqn));
    }
  }
}
