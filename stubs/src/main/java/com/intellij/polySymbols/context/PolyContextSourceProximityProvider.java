// Stand-in for the platform's PolyContextSourceProximityProvider (poly symbols framework): tells how near a folder is
// to the sources (e.g. package-manager dependencies) that enable a context, each name with its proximity, recomputed
// when one of the result's trackers changes.
package com.intellij.polySymbols.context;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PolyContextSourceProximityProvider {
  Result calculateProximity(Project project, VirtualFile dir, Set<String> sourceNames, SourceKind sourceKind);

  interface SourceKind {
    /** The dependencies a package manager of this name lists. */
    record PackageManagerDependency(String name) implements SourceKind {
    }
  }

  record Result(Map<String, Double> dependency2proximity, Collection<? extends ModificationTracker> modificationTrackers) {
    public static final Result empty = new Result(Map.of(), List.of());

    public static Result create(Map<String, Double> dependency2proximity, Collection<? extends ModificationTracker> modificationTrackers) {
      return new Result(dependency2proximity, modificationTrackers);
    }
  }
}
