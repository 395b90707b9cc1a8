// Stand-in for the platform's JavaModuleSourceRootTypes: the set of source-root kinds that hold sources.
package org.jetbrains.jps.model.java;

import java.util.Set;

public final class JavaModuleSourceRootTypes {
  public static final Set<JavaSourceRootType> SOURCES = Set.of(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE);

  private JavaModuleSourceRootTypes() {
  }
}
