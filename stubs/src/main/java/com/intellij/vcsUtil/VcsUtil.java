// Stand-in for the platform's VcsUtil (the part the callers use): editing lists of directory mappings.
package com.intellij.vcsUtil;

import com.intellij.openapi.vcs.VcsDirectoryMapping;

import java.util.ArrayList;
import java.util.List;

public final class VcsUtil {
  private VcsUtil() {
  }

  /**
   * The mappings with the directory mapped to the version control system: the directory's existing mapping is
   * replaced (a "none" mapping is dropped), else the mapping is added.
   */
  public static List<VcsDirectoryMapping> addMapping(List<? extends VcsDirectoryMapping> existingMappings, String path, String vcs) {
    String directory = path.replace('\\', '/');
    List<VcsDirectoryMapping> mappings = new ArrayList<>();
    for (VcsDirectoryMapping mapping : existingMappings) {
      if (!mapping.getDirectory().equals(directory)) mappings.add(mapping);
    }
    mappings.add(new VcsDirectoryMapping(directory, vcs));
    return mappings;
  }
}
