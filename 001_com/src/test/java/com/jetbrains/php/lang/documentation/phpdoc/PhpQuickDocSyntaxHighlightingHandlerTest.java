/*
 * Checks the two steps of the quick documentation highlighting handler: preprocessCode puts an
 * opening PHP tag before a snippet that lacks one, and postProcessHtml takes the escaped tag back
 * out of the highlighted HTML.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.documentation.QuickDocSyntaxHighlightingHandler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpQuickDocSyntaxHighlightingHandlerTest {
  @Test
  void snippetIsHighlightedAsPhpAndShownWithoutTheAddedTag() {
    QuickDocSyntaxHighlightingHandler handler = new PhpQuickDocSyntaxHighlightingHandler.Factory().createHandler();
    assertEquals("<?php echo \\A::$b;", handler.preprocessCode("echo \\A::$b;"));
    // The escaped "<?php " and the empty span are dropped, "&#32;" becomes "&nbsp;" and the
    // backslash becomes "&#8726;".
    assertEquals("echo&nbsp;&#8726;A", handler.postProcessHtml("&lt;?php&#32;<span style='c'></span>echo&#32;\\A"));

    QuickDocSyntaxHighlightingHandler tagged = new PhpQuickDocSyntaxHighlightingHandler.Factory().createHandler();
    // A snippet that already opens with a tag is left as it is, and its tag stays in the HTML.
    assertEquals("<?= $a ?>", tagged.preprocessCode("<?= $a ?>"));
    assertEquals("&lt;?=&nbsp;$a", tagged.postProcessHtml("&lt;?=&#32;$a"));
  }
}
