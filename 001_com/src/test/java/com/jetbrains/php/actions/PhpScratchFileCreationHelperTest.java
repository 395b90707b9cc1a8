/*
 * Checks the PHP scratch-file helper that the language extension point returns. Bare code gets an
 * open-tag line with the caret placed after it, code that already starts with a tag is accepted
 * unchanged, and markup is refused. `context` builds a fresh `Context` for each case.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.scratch.ScratchFileCreationHelper;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.PhpLanguage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpScratchFileCreationHelperTest {
  @Test
  void phpCodeGetsAnOpenTagBeforeTheCaretButHtmlAndTaggedCodeStayAsTheyAre(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    ScratchFileCreationHelper helper =
      new LanguageExtension<ScratchFileCreationHelper>("com.intellij.scratch.creationHelper").forLanguage(PhpLanguage.INSTANCE);
    ScratchFileCreationHelper.Context code = context("echo 1;");
    assertTrue(helper.prepareText(project, code, null));
    assertEquals("<?php\necho 1;", code.text);
    // The caret lands at 6, the length of the inserted "<?php\n" (five characters plus the
    // newline), which is the start of "echo".
    assertEquals(6, code.caretOffset);
    ScratchFileCreationHelper.Context tagged = context("<?php echo 1;");
    // Returns true, yet the assertion below shows the text is left untouched because it already
    // opens with a tag.
    assertTrue(helper.prepareText(project, tagged, null));
    assertEquals("<?php echo 1;", tagged.text);
    // HTML makes `prepareText` return false, and the helper's changes to that context are not
    // inspected.
    assertFalse(helper.prepareText(project, context("<div>a</div>"), null));
  }

  /**
   * Only the language and text are set. `caretOffset` keeps its default until the helper writes
   * it.
   */
  private static ScratchFileCreationHelper.Context context(String text) {
    ScratchFileCreationHelper.Context context = new ScratchFileCreationHelper.Context();
    context.language = PhpLanguage.INSTANCE;
    context.text = text;
    return context;
  }
}
