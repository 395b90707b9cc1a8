// Stand-in for the platform's JpsJavaExtensionService: makes the properties of a source root.
package org.jetbrains.jps.model.java;

public class JpsJavaExtensionService {
  private static final JpsJavaExtensionService INSTANCE = new JpsJavaExtensionService();

  public static JpsJavaExtensionService getInstance() {
    return INSTANCE;
  }

  public JavaSourceRootProperties createSourceRootProperties(String packagePrefix) {
    return new JavaSourceRootProperties(packagePrefix);
  }
}
