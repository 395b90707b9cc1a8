/*
 * Builds a file-based index that maps the fully qualified name of each field declared in a PHP
 * file's classes to the set of matchers made from that field's default value, and reads the index
 * back. The indexer walks each class, then its own fields, and keeps only fields whose default
 * value produces a matcher. Stored sets are written with the set externalizer owned by the
 * constants index, so both indexes share one on-disk value format. The static lookup helper is
 * shared with the constants index, which passes its own key.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFieldsDefaultValueMatcherIndex extends FileBasedIndexExtension<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> {
  /**
   * Index identifier; getDefaultValueMatcher passes it to the shared lookup helper below, so the
   * lookups and getName must use this same ID.
   */
  @NonNls private static final ID<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> KEY = ID.create("php.fields.default.value.matchers");

  @Override
  public @NotNull ID<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> getName() {
    return KEY;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  /**
   * True because the indexer reads the parsed PSI of each file, not just its name or path.
   */
  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>, FileContent> getIndexer() {
    DataIndexer<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>, FileContent> indexer = (FileContent inputData) -> {
      // A field whose default value yields a null matcher is dropped by nonNullValues, so it gets
      // no entry at all; entries that share an FQN are grouped into one HashSet, where equal
      // matchers collapse into one.
      return StreamEx.of(PhpPsiUtil.findAllClasses(inputData.getPsiFile()))
        .flatMap((c) -> {
          return Arrays.stream(c.getOwnFields());
        })
        .mapToEntry(PhpNamedElement::getFQN, (e) -> {
          return PhpParametersDefaultValueMatchersIndex.createDefaultValueMatcher(e.getDefaultValue());
        })
        .nonNullValues()
        .grouping(Collectors.toCollection(HashSet::new));
    };

    return indexer;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    EnumeratorStringDescriptor descriptor = EnumeratorStringDescriptor.INSTANCE;

    return descriptor;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> getValueExternalizer() {
    PhpCollectionExternalizer<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> descriptor = PhpFileConstantsDefaultValueMatcherIndex.MATCHER_SET_EXTERNALIZER;

    return descriptor;
  }

  @Override
  public int getVersion() {
    // Raise this number whenever the indexer output or the value format changes, so the platform
    // discards and rebuilds the stored data.
    return 1;
  }

  public static @NotNull Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> getDefaultValueMatcher(@Nullable Field field) {
    return getDefaultValueMatchers(KEY, field);
  }

  static @NotNull Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> getDefaultValueMatchers(ID<? super String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> key, @Nullable PhpNamedElement element) {
    // A null element returns an empty, immutable list without querying the index.
    if (element == null) {
      List<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> possibleValues = Collections.emptyList();

      return possibleValues;
    }
    Project project = element.getProject();
    // Each indexed file that stored this FQN contributes one collection; allScope covers project
    // files and libraries alike.
    List<Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> possibleValues = FileBasedIndex.getInstance().getValues(key, element.getFQN(), GlobalSearchScope.allScope(project));
    // Flattening into a set merges the per-file collections and drops equal matchers, e.g. two
    // files that each store {m} for the same FQN give {m}.
    Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> collection = possibleValues.stream().flatMap(Collection::stream).collect(Collectors.toSet());

    return collection;
  }
}
