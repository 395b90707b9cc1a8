/*
 * Factory for source-root templates. The two-argument create marks a root as a test root when its
 * last path segment is test or tests, ignoring case; for example, /app/Tests is a test root but
 * /app/src is not. The three-argument create takes the flag as given.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;

import org.jetbrains.annotations.NotNull;

@Deprecated(forRemoval = true)
public final class PhpNamespaceRootInfo extends PhpSourceRootTemplate {

  private PhpNamespaceRootInfo(@NotNull String root, @NotNull String prefix, boolean isTest) {
    super(root, prefix, isTest);
  }

  public static PhpNamespaceRootInfo create(@NotNull String root, @NotNull String prefix) {
    String name = PathUtil.getFileName(root);
    boolean isTest = StringUtil.equalsIgnoreCase(name, "test") || StringUtil.equalsIgnoreCase(name, "tests");
    return new PhpNamespaceRootInfo(root, prefix, isTest);
  }

  public static PhpNamespaceRootInfo create(@NotNull String root, @NotNull String prefix, boolean isTest) {
    return new PhpNamespaceRootInfo(root, prefix, isTest);
  }
}
