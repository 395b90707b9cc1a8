// Stand-in for the platform's JavaSourceRootProperties: the namespace (package) prefix of a source root.
package org.jetbrains.jps.model.java;

public class JavaSourceRootProperties {
  private String packagePrefix;

  public JavaSourceRootProperties(String packagePrefix) {
    this.packagePrefix = packagePrefix == null ? "" : packagePrefix;
  }

  private boolean forGeneratedSources;

  /** Whether the root holds generated sources. */
  public boolean isForGeneratedSources() {
    return forGeneratedSources;
  }

  public void setForGeneratedSources(boolean forGeneratedSources) {
    this.forGeneratedSources = forGeneratedSources;
  }

  public String getPackagePrefix() {
    return packagePrefix;
  }

  public void setPackagePrefix(String packagePrefix) {
    this.packagePrefix = packagePrefix == null ? "" : packagePrefix;
  }
}
