// Stand-in for the platform's JpsModuleSourceRoot: a source root's kind and properties in the project model.
package org.jetbrains.jps.model.module;

import java.util.Set;

public interface JpsModuleSourceRoot {
  JpsModuleSourceRootType<?> getRootType();

  Object getProperties();

  /** The root's properties if its kind is one of {@code types}, else null. */
  @SuppressWarnings("unchecked")
  default <P> P getProperties(Set<? extends JpsModuleSourceRootType<P>> types) {
    return types.contains(getRootType()) ? (P)getProperties() : null;
  }
}
