/*
 * Builds PHP source text: namespace names made by joining segments with backslashes, the same text
 * with a trailing backslash for use as a prefix, and isset(...) wrappers.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpCodeGenerationUtil {
  private PhpCodeGenerationUtil() {}
  @NotNull
  public static String generateNamespaceName(final String @NotNull [] namespace) {
    return namespace.length == 0 ? "" : StringUtil.join(namespace, "\\");
  }

  @NotNull
  public static String generateNamespaceNamePrefix(final String @NotNull [] namespace) {
    // For an empty array this returns "" rather than a lone backslash, so a caller can always put
    // it in front of a name. For example, {"A","B"} gives A\B\.
    return namespace.length == 0 ? "" : generateNamespaceName(namespace) + "\\";
  }

  @NotNull
  public static String generateIssetExpression(@NotNull final String variableOrArrayAccessExpression) {
    return "isset(" + variableOrArrayAccessExpression + ")";
  }
}
