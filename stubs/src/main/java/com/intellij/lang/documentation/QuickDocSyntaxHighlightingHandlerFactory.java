// Stand-in for the platform's QuickDocSyntaxHighlightingHandlerFactory: makes a language's handler for one snippet.
package com.intellij.lang.documentation;

import org.jetbrains.annotations.NotNull;

public interface QuickDocSyntaxHighlightingHandlerFactory {
  @NotNull QuickDocSyntaxHighlightingHandler createHandler();
}
