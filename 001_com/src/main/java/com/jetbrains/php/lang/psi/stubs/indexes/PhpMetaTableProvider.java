package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * A source of meta type mapping tables (from the meta files, inferred patterns, generic
 * templates): the tables of the project by signature. The meta type inference merges every registered one.
 */
public interface PhpMetaTableProvider {
  /**
   * Every extension registered under this name contributes a table to the merge.
   */
  ExtensionPointName<PhpMetaTableProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.metaTableProvider");

  /**
   * The returned map is keyed by signature.
   */
  @NotNull Map<String, PhpMetaTypeMappingsTable> getTable(@NotNull Project project);
}
