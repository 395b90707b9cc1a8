package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Gives folders of PHP library files (stubs) for a project. The folders of a runtime provider hold one module per
 * sub-folder, each the stubs of one PHP extension; the others are library roots as they are.
 */
public interface PhpLibraryRootProvider {
  /**
   * The stream may be empty.
   */
  @NotNull Stream<VirtualFile> getLibraryRoots(@NotNull Project project);

  /**
   * A provider is not a runtime provider unless it overrides this.
   */
  default boolean isRuntime() {
    return false;
  }
}
