package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What PHPUnit run configurations are made with: the ParaTest runner Composer installed for the code at a place.
 */
public final class PhpUnitRuntimeConfigurationProducer {
  private static final String PARATEST_BINARY = "bin/paratest";

  private PhpUnitRuntimeConfigurationProducer() {
  }

  /**
   * The ParaTest executable in the vendor folder of the Composer project the location belongs to (the main one when
   * there is no location), or null when Composer did not install ParaTest there.
   */
  public static @Nullable String findParaTestExePath(@NotNull Project project, @Nullable VirtualFile locationContext) {
    final VirtualFile vendorDir = ComposerLibraryServiceFactory.getInstance(project, locationContext).getVendorDir();
    final VirtualFile paraTest = vendorDir != null ? vendorDir.findFileByRelativePath(PARATEST_BINARY) : null;
    return paraTest != null && !paraTest.isDirectory() ? paraTest.getPath() : null;
  }
}
