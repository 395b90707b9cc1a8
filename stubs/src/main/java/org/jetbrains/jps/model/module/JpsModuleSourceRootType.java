// Stand-in for the platform's JpsModuleSourceRootType: the kind of a module's source root (sources or tests) and its properties' type.
package org.jetbrains.jps.model.module;

public interface JpsModuleSourceRootType<P> {
  boolean isForTests();
}
