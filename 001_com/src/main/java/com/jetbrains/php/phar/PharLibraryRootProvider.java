/*
 * Contributes the phar files that PharLibraryManager reports as one synthetic library named
 * "PHARS" for each non-default project. Invalid files are dropped, and no library is returned when
 * none remain.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.library.PhpSyntheticLibrary;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class PharLibraryRootProvider extends AdditionalLibraryRootsProvider {
  private static final Logger LOG = Logger.getInstance(PharLibraryRootProvider.class);

  @Override
  public @NotNull Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    // The default project never gets phar libraries.
    if (project.isDefault()) {
      return Collections.emptyList();
    }
    Collection<VirtualFile> ret = PharLibraryManager.getInstance(project).getPharsForAdditionalLibraryContributor();
    LOG.trace("Phar files reported: \n" + ret);
    // Filtering happens after the trace line, so the log also shows files that are no longer
    // valid.
    ret = ContainerUtil.filter(ret, file -> file.isValid());
    return ret.isEmpty() ? Collections.emptyList() : Collections.singletonList(new PhpSyntheticLibrary(ret, "PHARS", null));
  }
}
