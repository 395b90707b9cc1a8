/*
 * Checks that SymfonyImportTemplateOptionalProcessor adds the namespace import that a small
 * Symfony live template needs. The test writes an attribute class in the Constraints namespace and
 * a class using #[Assert\NotBlank], then opens the folder as a project. With an editor caret on
 * the attribute, it runs every enabled template optional processor on a Symfony-group template of
 * that text. It then checks which templates the processor refuses.
 */
package com.intellij.symfony.liveTemplates;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateOptionalProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SymfonyImportTemplateOptionalProcessorTest {
  @Test
  void symfonyTemplateWritingAnAttributeImportsItsNamespace(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("NotBlank.php"), """
      <?php
      namespace Symfony\\Component\\Validator\\Constraints;

      #[\\Attribute]
      class NotBlank {}
      """);
    String text = """
      <?php
      namespace App;

      class Post {
          #[Assert\\NotBlank]
          public $title;
      }
      """;
    Files.writeString(folder.resolve("Post.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("Post.php").toString()));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    EditorImpl editor = new EditorImpl(document, project);
    // The caret goes where the template's text starts in the file, as if the template had just
    // been expanded there.
    editor.getCaretModel().moveToOffset(text.indexOf("#[Assert"));

    TemplateImpl template = new TemplateImpl("notBlank", "#[Assert\\NotBlank]", "Symfony");
    int ran = 0;
    for (TemplateOptionalProcessor processor : TemplateOptionalProcessor.EP_NAME.getExtensionList()) {
      if (processor.isEnabled(template)) {
        // The fourth argument is passed as null.
        processor.processText(project, template, document, null, editor);
        ran++;
      }
    }
    // Exactly one of all the registered processors must accept the template.
    assertEquals(1, ran);
    // the file's PSI changes reach its document when the document is asked for
    String result = PsiDocumentManager.getInstance(project).getDocument(file).getText();
    // The import aliases the Constraints namespace as Assert, the prefix the attribute is written
    // with.
    assertTrue(result.contains("use Symfony\\Component\\Validator\\Constraints as Assert;"), result);

    // a template of another group, or one of the larger Symfony templates, is left alone
    TemplateOptionalProcessor processor = new SymfonyImportTemplateOptionalProcessor();
    // The group is checked: the same name and text under the PHP group are refused.
    assertEquals(false, processor.isEnabled(new TemplateImpl("notBlank", "#[Assert\\NotBlank]", "PHP")));
    // Within the Symfony group, a template with the entity attribute is refused.
    assertEquals(false, processor.isEnabled(new TemplateImpl("entity", "#[ORM\\Entity]", "Symfony")));
  }
}
