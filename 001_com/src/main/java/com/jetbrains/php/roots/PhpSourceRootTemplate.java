/*
 * Holds one candidate source root: a local path, its namespace prefix and whether it is a test
 * root, all fixed at construction. psr0 uses an empty prefix, and the two psr4 factories differ
 * only in the test flag, which defaults to false. getSourceUrl turns the path into a local file
 * system URL, the form content entries take when a folder is added. Equality and hash use only
 * path and prefix, so in a HashSet two templates differing only in the test flag collapse into
 * one, keeping whichever was added first.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Represents source root inside content folder with psr-prefix.
 */
public class PhpSourceRootTemplate {
  private final String mySourceRootPath;
  private final String myPrefix;
  private final boolean myIsTest;

  protected PhpSourceRootTemplate(@NotNull String root, @NotNull String prefix, boolean isTest) {
    mySourceRootPath = root;
    myPrefix = prefix;
    myIsTest = isTest;
  }

  @NotNull
  public static PhpSourceRootTemplate psr0(@NotNull String root) {
    return new PhpSourceRootTemplate(root, "", false);
  }

  @NotNull
  public static PhpSourceRootTemplate psr4(@NotNull String root, @NotNull String prefix) {
    return new PhpSourceRootTemplate(root, prefix, false);
  }

  @NotNull
  public static PhpSourceRootTemplate psr4(@NotNull String root, @NotNull String prefix, boolean isTest) {
    return new PhpSourceRootTemplate(root, prefix, isTest);
  }

  public String getSourcePath() {
    return mySourceRootPath;
  }

  public String getSourceUrl() {
    return VirtualFileManager.constructUrl(LocalFileSystem.getInstance().getProtocol(), mySourceRootPath);
  }

  public String getPrefix() {
    return myPrefix;
  }

  public boolean isTest() {
    return myIsTest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpSourceRootTemplate info = (PhpSourceRootTemplate)o;
    return mySourceRootPath.equals(info.mySourceRootPath) &&
           myPrefix.equals(info.myPrefix);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySourceRootPath, myPrefix);
  }
}
