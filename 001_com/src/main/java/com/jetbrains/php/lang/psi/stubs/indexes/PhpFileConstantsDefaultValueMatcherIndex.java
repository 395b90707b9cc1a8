/*
 * Builds a file-based index that maps the fully qualified name of each top-level constant in a PHP
 * file to the set of matchers made from that constant's value, and reads it back through the
 * lookup helper in the fields index. The indexer scans only the file's top-level definitions,
 * skips anything that is not a Constant or whose value yields no matcher, and groups the remaining
 * matchers by FQN. This class also owns the set externalizer that the fields index reuses for its
 * own values.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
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
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFileConstantsDefaultValueMatcherIndex extends FileBasedIndexExtension<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> {
  @NonNls private static final ID<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> KEY = ID.create("php.file.constants.default.value.matchers");

  /**
   * Writes each matcher with MATCHER_EXTERNALIZER and rebuilds stored collections as HashSet; the
   * fields index stores its values through this same object, so a change here alters the stored
   * format of both indexes.
   */
  public static final PhpCollectionExternalizer<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> MATCHER_SET_EXTERNALIZER =
    new PhpCollectionExternalizer<>(PhpParametersDefaultValueMatchersIndex.MATCHER_EXTERNALIZER, HashSet::new);

  @Override
  public @NotNull ID<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>, FileContent> getIndexer() {
    DataIndexer<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>, FileContent> indexer = (inputData) -> {
      PsiFile psiFile = inputData.getPsiFile();
      // Any file that is not a PhpFile contributes an empty map, so it adds no entries.
      if (!(psiFile instanceof PhpFile)) {
        return Collections.emptyMap();
      }
      Map<String, Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> map = new HashMap<>();
      for (PsiElement element : ((PhpFile)psiFile).getTopLevelDefs().values()) {
        Constant constant = ObjectUtils.tryCast(element, Constant.class);
        if (constant == null) continue;
        PsiElement value = constant.getValue();
        PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher = PhpParametersDefaultValueMatchersIndex.createDefaultValueMatcher(value);
        // A null matcher leaves the constant out entirely rather than storing an empty set, so
        // lookups for it return an empty collection.
        if (matcher == null) continue;

        // Constants that share an FQN in one file collect their matchers under one key, e.g. two
        // definitions of FOO with different values store both matchers.
        map.computeIfAbsent(constant.getFQN(), (c) -> new HashSet<>()).add(matcher);
      }
      return map;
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
    PhpCollectionExternalizer<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> externalizer = MATCHER_SET_EXTERNALIZER;

    return externalizer;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    FileBasedIndex.InputFilter inputFilter = PhpConstantNameIndex.PHP_INPUT_FILTER;

    return inputFilter;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * A null constant gives an empty list; otherwise the matchers stored for the constant's FQN in
   * every file of the project's all-scope are merged into one set.
   */
  public static @NotNull Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> getDefaultValueMatchers(@Nullable Constant constant) {
    Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> defaultValueMatchers = PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatchers(KEY, constant);

    return defaultValueMatchers;
  }
}
