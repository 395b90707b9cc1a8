// Stand-in for the platform's QuickDocSyntaxHighlightingHandler: a language's hooks around the highlighting of a code snippet in quick documentation.
package com.intellij.lang.documentation;

import org.jetbrains.annotations.NotNull;

public interface QuickDocSyntaxHighlightingHandler {
  /** The snippet as the language's highlighter should read it. */
  @NotNull String preprocessCode(@NotNull String code);

  /** The highlighted HTML as it is shown. */
  @NotNull String postProcessHtml(@NotNull String html);
}
