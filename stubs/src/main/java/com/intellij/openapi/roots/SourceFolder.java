// Stand-in for the platform's SourceFolder: a source or test root of a content entry, with its namespace prefix.
package com.intellij.openapi.roots;

import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.module.JpsModuleSourceRoot;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public final class SourceFolder extends ContentFolder implements JpsModuleSourceRoot {
  private final JpsModuleSourceRootType<?> myRootType;
  private final Object myProperties;

  <P> SourceFolder(ContentEntry contentEntry, String url, JpsModuleSourceRootType<P> rootType, P properties) {
    super(contentEntry, url);
    myRootType = rootType;
    myProperties = properties;
  }

  public boolean isTestSource() {
    return myRootType.isForTests();
  }

  @Override
  public JpsModuleSourceRootType<?> getRootType() {
    return myRootType;
  }

  @Override
  public Object getProperties() {
    return myProperties;
  }

  /**
   * Gives back the folder itself, which here implements the JPS root; in the platform the JPS
   * element is a separate object.
   */
  public JpsModuleSourceRoot getJpsElement() {
    return this;
  }

  public String getPackagePrefix() {
    return myProperties instanceof JavaSourceRootProperties ? ((JavaSourceRootProperties)myProperties).getPackagePrefix() : "";
  }

  public void setPackagePrefix(String prefix) {
    if (myProperties instanceof JavaSourceRootProperties) ((JavaSourceRootProperties)myProperties).setPackagePrefix(prefix);
  }

  @Override
  SourceFolder copyTo(ContentEntry entry) {
    Object properties = myProperties instanceof JavaSourceRootProperties
                        ? new JavaSourceRootProperties(((JavaSourceRootProperties)myProperties).getPackagePrefix()) : myProperties;
    return new SourceFolder(entry, getUrl(), rawType(), properties);
  }

  @SuppressWarnings("unchecked")
  private JpsModuleSourceRootType<Object> rawType() {
    return (JpsModuleSourceRootType<Object>)myRootType;
  }

  static SourceFolder of(ContentEntry entry, String url, boolean isTestSource, String packagePrefix) {
    return new SourceFolder(entry, url, isTestSource ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE,
                            new JavaSourceRootProperties(packagePrefix));
  }
}
