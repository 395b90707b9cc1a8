/*
 * Lets PHP code fragments that lack an open tag be highlighted as PHP. preprocessCode prepends
 * "<?php " when the code does not already start with an open tag, and records that choice in
 * hasOpenTag. postProcessHtml reads that flag to strip the added tag from the highlighted HTML.
 * The two calls therefore share per-instance state and must run on the same instance in that
 * order, and Factory gives each use a new instance.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.documentation.QuickDocSyntaxHighlightingHandler;
import com.intellij.lang.documentation.QuickDocSyntaxHighlightingHandlerFactory;

import org.jetbrains.annotations.NotNull;

public class PhpQuickDocSyntaxHighlightingHandler implements QuickDocSyntaxHighlightingHandler {
  private static final String OPEN_PHP_TAG = "<?php";
  private static final String SHORT_OPEN_TAG = "<?";
  private static final String ECHO_OPEN_TAG = "<?=";
  private boolean hasOpenTag = false;

  @NotNull
  @Override
  public String preprocessCode(@NotNull String code) {
    hasOpenTag = code.startsWith(OPEN_PHP_TAG) ||
                 code.startsWith(SHORT_OPEN_TAG) ||
                 code.startsWith(ECHO_OPEN_TAG);
    return hasOpenTag ? code : OPEN_PHP_TAG + " " + code;
  }

  @NotNull
  @Override
  public String postProcessHtml(@NotNull String html) {
    // Only when the tag was added: the regex removes the escaped "<?php" followed by either an
    // escaped or a plain space, and then the first empty styled span.
    html = hasOpenTag ? html : html.replaceFirst("&lt;\\?php(&#32;| )", "").replaceFirst("<span style=[^>]*></span>", "");
    // Each backslash becomes a numeric character entity, and each escaped space becomes a
    // non-breaking space.
    return html.replace("\\", "&#8726;").replace("&#32;", "&nbsp;");
  }

  public static class Factory implements QuickDocSyntaxHighlightingHandlerFactory {
    @NotNull
    @Override
    public QuickDocSyntaxHighlightingHandler createHandler() {
      return new PhpQuickDocSyntaxHighlightingHandler();
    }
  }
}
