package com.jetbrains.php.config.library;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Contribute some roots for the project PHP include paths manually.
 * <p>
 * The roots provided won't be registered in the file index and included in the dependencies.
 */
public interface PhpIncludedPathsContributor {

  /**
   * Roots from these extensions are added only by getAllIncludedRoots; they are not put into the
   * workspace model or file index.
   */
  ExtensionPointName<PhpIncludedPathsContributor> EP_NAME = ExtensionPointName.create("com.jetbrains.php.includedPathsContributor");

  @NotNull
  Collection<VirtualFile> getRoots(@NotNull Project project);
}
