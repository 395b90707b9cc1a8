/*
 * Computes the effective phar root URLs of an entity: its roots in their original order, with
 * every occurrence of an excluded root removed.
 */
package com.jetbrains.php.phar;

import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class PharRootsEntityUtil {
  private PharRootsEntityUtil() {
  }

  public static @NotNull Collection<VirtualFileUrl> getPharUrls(@NotNull PharRootsEntity entity) {
    List<VirtualFileUrl> result = new ArrayList<>(entity.getRoots());
    result.removeAll(entity.getExcludedRoots());
    return result;
  }
}
