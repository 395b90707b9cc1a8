/*
 * Supplies the project's meta type mapping tables built from the inferred meta pattern index,
 * cached per project and recomputed only when that index's modification stamp changes.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpInferredMetaPatternTableProviderImpl implements PhpMetaTableProvider {
  @Override
  public @NotNull Map<String, PhpMetaTypeMappingsTable> getTable(@NotNull Project project) {
    return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
      return new CachedValueProvider.Result<>(PhpMetaTableProviderImpl.getMetaTable(
                                                project, PhpInferredMetaPatternMappingIndex.KEY),
                                              getModificationTracker(project));
    });
  }

  /**
   * The tracker reads the index stamp each time it is checked, so any update to the inferred
   * pattern index invalidates the cached table on the next getTable call.
   */
  private static @NotNull ModificationTracker getModificationTracker(@NotNull Project project) {
    return () -> FileBasedIndex.getInstance().getIndexModificationStamp(PhpInferredMetaPatternMappingIndex.KEY, project);
  }
}
