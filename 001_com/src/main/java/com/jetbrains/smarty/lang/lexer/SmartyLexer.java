/*
 * Builds the Smarty lexer with tag delimiters read from the project's settings on each call. A
 * null or default project gets "{" and "}". Lexers made after the settings change use the new
 * delimiters.
 */
package com.jetbrains.smarty.lang.lexer;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.smarty.config.SmartyConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lexer of Smarty templates, with the tag delimiters the project's Smarty settings give ("{" and "}" without a
 * project).
 */
public final class SmartyLexer {
  private SmartyLexer() {
  }

  @NotNull
  public static Lexer createLexer(@Nullable Project project) {
    Pair<String, String> delimiters = getDelimiters(project);
    return new SmartyCustomDelimiterLexer(delimiters.first, delimiters.second, false);
  }

  @NotNull
  public static String getLeftDelimiter(@Nullable Project project) {
    return getDelimiters(project).first;
  }

  @NotNull
  public static String getRightDelimiter(@Nullable Project project) {
    return getDelimiters(project).second;
  }

  @NotNull
  private static Pair<String, String> getDelimiters(@Nullable Project project) {
    // The default project never reads its service here and always uses the defaults.
    return project == null || project.isDefault() ? SmartyConfiguration.DEFAULT_DELIMITERS
                                                   : SmartyConfiguration.getInstance(project).getSmartyDelimiters();
  }
}
