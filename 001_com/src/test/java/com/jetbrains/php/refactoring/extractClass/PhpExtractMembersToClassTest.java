/*
 * Drives the extract class action the way the editor does. The helper extract opens the file in an
 * editor at a caret offset, answers the action's dialog through a UI interceptor and returns the
 * texts of the source document and of the new class's document. One test extracts a method with
 * the field it reads from a class; the other extracts a top-level function into a new class.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.ui.UiInterceptors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpExtractMembersToClassTest {
  /** Runs the registered extract class action at the offset, naming the new class in its dialog; the texts of the file and the new class. */
  private static String[] extract(Path folder, String code, int offset, String className) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), code);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile psi = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    // A main editor is created so that the action can take the caret from it.
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(psi), project, EditorKind.MAIN_EDITOR);
    editor.getCaretModel().moveToOffset(offset);
    // Registered before the action runs, so the dialog is answered without input: the class name
    // goes into the focused text field and the default button is clicked.
    UiInterceptors.register(new UiInterceptors.UiInterceptor<>(DialogWrapper.class) {
      @Override
      protected void doIntercept(DialogWrapper dialog) {
        ((JTextField)dialog.getPreferredFocusedComponent()).setText(className);
        dialog.clickDefaultButton();
      }
    });
    // The data context answers only the editor and PSI file keys, and null for any other key.
    AnActionEvent event = new AnActionEvent(project, id -> CommonDataKeys.EDITOR.getName().equals(id) ? editor
                                                          : CommonDataKeys.PSI_FILE.getName().equals(id) ? psi : null, null);
    ActionManager.getInstance().getAction("PhpExtractClassAction").actionPerformed(event);
    // The new class is expected in a file named after it, in the same folder.
    PsiFile created = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve(className + ".php").toString()));
    // The texts come from the documents, so unsaved changes are seen; index 0 holds the source
    // file and index 1 the new class.
    return new String[]{PsiDocumentManager.getInstance(project).getDocument(psi).getText(), PsiDocumentManager.getInstance(project).getDocument(created).getText()};
  }

  @Test
  void methodAndFieldGoToTheNewClassAndTheOldMethodDelegates(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Order\n{\n    public $items = [];\n\n    public function count()\n    {\n        return count($this->items);\n    }\n}\n";
    // The first `count()` is the method's name, because the call in its body reads `count($this`.
    String[] texts = extract(folder, code, code.indexOf("count()"), "Items");
    assertTrue(texts[1].contains("class Items") && texts[1].contains("function count()"), texts[1]);
    // The old method now calls count on the object the field holds.
    assertTrue(texts[0].contains("return $this->items->count();"), texts[0]);
  }

  @Test
  void functionGoesToTheNewClassAndItsCallsGoThroughIt(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction greet($name) { return $name; }\n\necho greet(\"x\");\n";
    // The first greet in the code is the function's name in its declaration.
    String[] texts = extract(folder, code, code.indexOf("greet"), "Util");
    assertTrue(texts[1].contains("class Util") && texts[1].contains("public static function greet($name)"), texts[1]);
    // The declaration leaves the file, and the call goes through the static method.
    assertTrue(texts[0].contains("echo Util::greet(\"x\");") && !texts[0].contains("function greet"), texts[0]);
  }
}
