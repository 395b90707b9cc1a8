// Stand-in for the platform's AbstractPathMapper: a local path turned into the remote one by the mapping of its
// nearest root, or null if no mapping covers it.
package com.intellij.util;

import java.util.Collection;

public abstract class AbstractPathMapper {
  public static String convertToRemote(String localPath, Collection<? extends PathMappingSettings.PathMapping> mappings) {
    PathMappingSettings.PathMapping best = null;
    for (PathMappingSettings.PathMapping mapping : mappings) {
      if (mapping.canReplaceLocal(localPath) &&
          (best == null || PathMappingSettings.norm(mapping.getLocalRoot()).length() > PathMappingSettings.norm(best.getLocalRoot()).length())) {
        best = mapping;
      }
    }
    return best == null ? null : best.mapToRemote(localPath);
  }
}
