package com.jetbrains.php.phpunit;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * What a PHPUnit location link names: the test class, the test method (with its data set, as PHPUnit names the test) and
 * the local file.
 */
public final class LocationInfo {
  /**
   * Any of the three may be null, for a link that names only some parts.
   */
  private final @Nullable String myClassName;
  private final @Nullable String myMethodName;
  private final @Nullable VirtualFile myFile;

  public LocationInfo(@Nullable String className, @Nullable String methodName, @Nullable VirtualFile file) {
    myClassName = className;
    myMethodName = methodName;
    myFile = file;
  }

  public @Nullable String getClassName() {
    return myClassName;
  }

  public @Nullable String getMethodName() {
    return myMethodName;
  }

  public @Nullable VirtualFile getFile() {
    return myFile;
  }
}
