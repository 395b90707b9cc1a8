package com.jetbrains.php.surroundWith;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class PhpTryCatchSurrounderTest {
  @Test
  void statementsMoveIntoATryThatCatchesWhatTheyThrow(@TempDir Path folder) throws Exception {
    String text = """
      <?php
      function run() {
          throw new \\RuntimeException();
      }
      """;
    Files.writeString(folder.resolve("run.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("run.php").toString()));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    EditorImpl editor = new EditorImpl(document, project);
    PsiElement statement = PsiTreeUtil.getParentOfType(file.findElementAt(text.indexOf("throw")), Statement.class);

    new PhpTryCatchSurrounder().surroundElements(project, editor, new PsiElement[]{statement});

    PsiDocumentManager.getInstance(project).commitDocument(document);
    Try tryStatement = PsiTreeUtil.findChildOfType(file, Try.class);
    assertNotNull(tryStatement, file.getText());
    // the statement now stands in the try's body
    assertEquals("{throw new \\RuntimeException();}", tryStatement.getStatement().getText());
    assertEquals(1, tryStatement.getCatchClauses().length);
    // the caret marker is gone and the caret stands in the catch body
    assertFalse(document.getText().contains("CARET"), document.getText());
    Catch catchClause = tryStatement.getCatchClauses()[0];
    assertEquals(catchClause, PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), Catch.class, false));
  }
}
