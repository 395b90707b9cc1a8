/*
 * Defines a file-based index that stores, per key, a PhpMetaTypeMappingsTable built from PHP meta
 * files, plus getMap, which merges the tables of every registered PhpMetaTableProvider. Only files
 * that pass both the shared PHP input filter and PhpParameterBasedTypeProvider.isMeta are indexed.
 * For each such PhpFile, the new-format builder's map and then the legacy builder's map are stored
 * under their keys. Readers go through getMap, and providers such as PhpMetaTableProviderImpl read
 * this index by KEY and watch its modification stamp.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpPBMetaBuilderLegacy;
import com.jetbrains.php.lang.psi.resolve.types.PhpPBMetaBuilderNew;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpMetaTypeInferenceMappingIndex extends FileBasedIndexExtension<String, PhpMetaTypeMappingsTable> {
  /**
   * The same ID is used by PhpMetaTableProviderImpl both to read values and to track changes, so
   * renaming it affects both sides.
   */
  @NonNls public static final ID<String, PhpMetaTypeMappingsTable> KEY = ID.create("php.meta.type.inference.mapping");

  @Override
  public @NotNull ID<String, PhpMetaTypeMappingsTable> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, PhpMetaTypeMappingsTable, FileContent> getIndexer() {
    return inputData -> {
      final FileContent content = inputData;
      final Map<String, PhpMetaTypeMappingsTable> map = new HashMap<>();
      final PsiFile file = content.getPsiFile();

      // Content whose PSI is not a PhpFile yields an empty map, so that file contributes no keys.
      if (file instanceof PhpFile) {
        map.putAll(PhpPBMetaBuilderNew.getMap(Collections.singleton(file)));
        // The legacy map is added second, so if both builders produce the same key for one file,
        // the legacy table replaces the new-format one.
        map.putAll(PhpPBMetaBuilderLegacy.getMap(Collections.singleton(file)));
      }
      return map;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpMetaTypeMappingsTable> getValueExternalizer() {
    return PhpMetaTypeMappingsTable.EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Raise this whenever the indexer output or the table externalizer's format changes, so stored
    // data is rebuilt instead of being read in the old layout.
    return 7;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE) {
      @Override
      public boolean acceptInput(@NotNull VirtualFile file) {
        // Both checks must pass: a file that is PHP but not a meta file is never indexed, and
        // neither is a meta file that the shared PHP filter rejects.
        return PhpConstantNameIndex.PHP_INPUT_FILTER.acceptInput(file) && PhpParameterBasedTypeProvider.isMeta(file);
      }
    };
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  public static Map<String, PhpMetaTypeMappingsTable> getMap(Project project) {
    final Map<String, PhpMetaTypeMappingsTable> map = new HashMap<>();
    for (PhpMetaTableProvider tableProvider : PhpMetaTableProvider.EP_NAME.getExtensions()) {
      Map<String, PhpMetaTypeMappingsTable> signatures = tableProvider.getTable(project);
      for (Map.Entry<String, PhpMetaTypeMappingsTable> entry : signatures.entrySet()) {
        // When several providers return the same key, their tables are merged into one table
        // created on first sight instead of one provider's map replacing another's. For example,
        // two providers that both return key k give a single table filled from both.
        map.computeIfAbsent(entry.getKey(), s -> new PhpMetaTypeMappingsTable()).putAll(entry.getValue());
      }
    }
    return map;
  }
}
