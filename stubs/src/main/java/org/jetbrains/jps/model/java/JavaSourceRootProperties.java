// Stand-in for the platform's JavaSourceRootProperties: the namespace (package) prefix of a source root.
package org.jetbrains.jps.model.java;

public class JavaSourceRootProperties {
  private String packagePrefix;

  public JavaSourceRootProperties(String packagePrefix) {
    this.packagePrefix = packagePrefix == null ? "" : packagePrefix;
  }

  public String getPackagePrefix() {
    return packagePrefix;
  }

  public void setPackagePrefix(String packagePrefix) {
    this.packagePrefix = packagePrefix == null ? "" : packagePrefix;
  }
}
