/*
 * Checks that copying from a PHP console marked as the debugger's interactive console drops
 * zero-width non-joiners, while copying the same text from an ordinary editor keeps them. In both
 * cases `copyAll` selects the whole document, runs the "EditorCopy" handler and reads the
 * clipboard back as a string.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.execution.console.LanguageConsoleBuilder;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.PhpLanguage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpCopyFromConsoleInvisibleCharsAwareHandlerTest {
  /**
   * Dump-style output with a single U+200C between 'a' and 'b' in the key. The console copy is
   * expected to equal this text with only that character removed.
   */
  private static final String TEXT = "array(1) {\n  'a\u200Cb' => 1\n}\n";

  @Test
  void copyInTheInteractiveConsoleDropsZeroWidthNonJoinersAndElsewhereCopiesAsIs(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // the console as the debug process makes it: a PHP language console whose file is marked as the interactive one
    LanguageConsoleView console = new LanguageConsoleBuilder().build(project, PhpLanguage.INSTANCE);
    // The first assertion depends on this user-data flag being on the console's file before the
    // copy runs.
    console.getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    console.print(TEXT, ConsoleViewContentType.NORMAL_OUTPUT);
    // The cast reaches the console's editor, so it relies on the builder returning a
    // `ConsoleViewImpl`.
    assertEquals("array(1) {\n  'ab' => 1\n}\n", copyAll(((ConsoleViewImpl)console).getEditor()));
    // A plain editor over a new document carries no interactive-console flag, so the copy comes
    // back byte for byte.
    assertEquals(TEXT, copyAll(new EditorImpl(new DocumentImpl(TEXT), project)));
  }

  /**
   * Selects from 0 to the document length, so the whole text is copied. The handler runs with no
   * caret and an empty data context, and the clipboard is read right afterwards, so the result is
   * whatever the handler placed there.
   */
  private static String copyAll(Editor editor) throws Exception {
    editor.getSelectionModel().setSelection(0, editor.getDocument().getTextLength());
    EditorActionManager.getInstance().getActionHandler("EditorCopy").execute(editor, null, DataContext.EMPTY_CONTEXT);
    return CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor);
  }
}
