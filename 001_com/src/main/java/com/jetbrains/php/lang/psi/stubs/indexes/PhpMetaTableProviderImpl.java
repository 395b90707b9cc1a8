/*
 * Builds, for each key of the meta type-inference file index, one merged PhpMetaTypeMappingsTable
 * and caches the whole map per project. getTable wraps getMetaTable in a cached value that depends
 * on the index's modification stamp, so the map is rebuilt only after that index changes.
 * getMetaTable walks every key, reads the values inside the PHP index search scope and folds all
 * tables found for a key into one.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpMetaTableProviderImpl implements PhpMetaTableProvider {
  @Override
  public @NotNull Map<String, PhpMetaTypeMappingsTable> getTable(@NotNull Project project) {
    // The cached value is stored on the project and dropped whenever the stamp from
    // getModificationTracker moves, so repeated calls between index changes reuse the computed
    // map.
    return CachedValuesManager.getManager(project).getCachedValue(project, () -> new CachedValueProvider.Result<>(getMetaTable(project, PhpMetaTypeInferenceMappingIndex.KEY), getModificationTracker(project)));
  }

  public static @NotNull Map<String, PhpMetaTypeMappingsTable> getMetaTable(@NotNull Project project,
                                                   ID<String, PhpMetaTypeMappingsTable> metaTypeMappingsTableID) {
    final Map<String, PhpMetaTypeMappingsTable> results = new HashMap<>();
    FileBasedIndex index = FileBasedIndex.getInstance();
    final GlobalSearchScope scope = PhpIndex.getInstance(project).getSearchScope();

    // getAllKeys covers the whole project while getValues is limited to the PHP search scope, so a
    // key can come back with no values here.
    Collection<String> allKeys = index.getAllKeys(metaTypeMappingsTableID, project);
    for (final String key : allKeys) {
      List<PhpMetaTypeMappingsTable> values = index.getValues(metaTypeMappingsTableID, key, scope);
      // Keys with no values in scope are skipped, so they never appear in the result, not even
      // with an empty table.
      if (values.isEmpty()) {
        continue;
      }

      // Every table stored for this key, one per indexed file, is copied into a new table, so the
      // caller gets one table per key.
      final PhpMetaTypeMappingsTable map = new PhpMetaTypeMappingsTable();
      for (PhpMetaTypeMappingsTable value : values) {
        map.putAll(value);
      }

      results.put(key, map);
    }
    return results;
  }

  private static @NotNull ModificationTracker getModificationTracker(@NotNull Project project) {
    // The stamp is read each time the tracker is asked, so it follows the current state of the
    // index rather than the state when the tracker was made.
    return () -> FileBasedIndex.getInstance().getIndexModificationStamp(PhpMetaTypeInferenceMappingIndex.KEY, project);
  }
}
