/*
 * Supplies the generics meta table for a project, built by PhpMetaTableProviderImpl from the
 * generics template index. The table is cached on the project and invalidated by
 * getModificationTracker whenever that index's modification stamp changes.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTableProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTableProviderImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpGenericMetaTableProvider implements PhpMetaTableProvider {
    @Override
    @NotNull
    public Map<String, PhpMetaTypeMappingsTable> getTable(@NotNull Project project) {
        // The cached map is reused on every call until the tracker reports a new stamp, then
        // rebuilt.
        return CachedValuesManager.getManager(project).getCachedValue(project,
            () -> new CachedValueProvider.Result<>(PhpMetaTableProviderImpl.getMetaTable(project, PhpGenericsTemplateIndex.KEY),
                                                   getModificationTracker(project)));
    }

    private static @NotNull ModificationTracker getModificationTracker(@NotNull Project project) {
        // The stamp is read each time the cache checks validity, so any change to the template
        // index invalidates the table.
        return () -> FileBasedIndex.getInstance().getIndexModificationStamp(PhpGenericsTemplateIndex.KEY, project);
    }
}
