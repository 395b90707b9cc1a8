/*
 * Checks that text edited in an injected fragment is written back into the PHP string literal it
 * came from. The test builds two shreds over the literal's plain pieces by hand and gives a
 * fragment document whose text differs from the literal's. The PHP injected-file changes handler
 * then commits that text to the host file. The quotes the fragment adds must come back escaped,
 * and the interpolated variable must stay in place.
 */
package com.jetbrains.php.injection;

import com.intellij.injected.editor.InjectedFileChangesHandlerProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpInjectedFileChangesHandlerTest {
  /**
   * A minimal shred: the record's component names make its accessors exactly the getHost,
   * getRangeInsideHost, getPrefix and getSuffix methods the interface asks for.
   */
  private record Shred(PsiLanguageInjectionHost getHost, TextRange getRangeInsideHost, String getPrefix, String getSuffix)
    implements PsiLanguageInjectionHost.Shred {
  }

  @Test
  void fragmentTextGoesBackIntoTheLiteralsPiecesEscaped(@TempDir Path folder) throws Exception {
    // In the literal "SELECT $id FROM t", counted from its opening quote, offsets 1 to 8 hold
    // "SELECT " and 11 to 18 hold " FROM t", with $id at 8 to 11 between them.
    Path path = Files.writeString(folder.resolve("a.php"), "<?php\n$q = \"SELECT $id FROM t\";\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    var file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
    StringLiteralExpression literal = PsiTreeUtil.findChildOfType(file, StringLiteralExpression.class);
    // the interpolated $id stands in the fragment as the first piece's suffix
    var shreds = List.of(new Shred(literal, new TextRange(1, 8), "", "0"), new Shred(literal, new TextRange(11, 18), "", ""));
    // Read against the shreds, this is "SELECT " plus the typed "\"a\" ", then the first shred's
    // suffix 0, then " FROM t".
    var fragment = new DocumentImpl("SELECT \"a\" 0 FROM t");
    // An editor on the host file's own document, opened as a main editor; the handler is created
    // with it.
    var hostEditor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(file), project,
                                                              EditorKind.MAIN_EDITOR);
    var provider = new LanguageExtension<InjectedFileChangesHandlerProvider>("com.intellij.language.injectedFileChangesHandlerProvider")
      .forLanguage(PhpLanguage.INSTANCE);
    // The handler comes from the PHP language's registered provider, and commitToOriginal is
    // called with a null event.
    provider.createFileChangesHandler(shreds, hostEditor, fragment, file).commitToOriginal(null);
    // The typed quotes come back as \" inside the double-quoted literal, the suffix 0 is not
    // written, and $id is kept between the two pieces.
    assertEquals("<?php\n$q = \"SELECT \\\"a\\\" $id FROM t\";\n", file.getText());
  }
}
