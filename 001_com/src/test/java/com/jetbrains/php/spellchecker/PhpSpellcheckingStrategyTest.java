package com.jetbrains.php.spellchecker;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.spellchecker.inspections.Splitter;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.PhpLanguage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpSpellcheckingStrategyTest {
  @Test
  @SuppressWarnings("unchecked")
  void wordsCheckedAreThoseOfDeclarationsStringsCommentsAndDocText(@TempDir Path folder) throws Exception {
    Path path = Files.writeString(folder.resolve("a.php"), """
      <?php
      /**
       * Greets the usr.
       * @author Jhon Smiht
       * @param string $nmae
       */
      function sayHelo($nmae) {
          echo $nmae; // prnt it
          return "Helo wrold\\n";
      }
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiElement file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
    // Uses the strategy registered for PHP under the spellchecker extension point, not a new
    // instance.
    SpellcheckingStrategy strategy = new LanguageExtension<SpellcheckingStrategy>("com.intellij.spellchecker.support")
      .forLanguage(PhpLanguage.INSTANCE);

    // as the spell checker does: each element's tokenizer hands on its texts, the splitter cuts them into words
    List<String> words = new ArrayList<>();
    TokenConsumer consumer = new TokenConsumer() {
      @Override
      public void consumeToken(PsiElement element, String text, boolean useRename, int offset, TextRange range, Splitter splitter) {
        // Each word is a range of the text. The splitter cuts identifiers at case changes, so
        // sayHelo gives say and Helo.
        splitter.split(text, range, word -> words.add(word.substring(text)));
      }
    };
    // Every element is visited, and each element's tokenizer decides what of it, if anything, is
    // checked.
    for (PsiElement element : PsiTreeUtil.collectElements(file, e -> true)) {
      strategy.getTokenizer(element).tokenize(element, consumer);
    }
    // the author tag and the doc's types and variables are left out, a variable is read where it is declared only, and
    // the escape in the string is not part of a word
    assertEquals(List.of("Greets", "the", "usr", "say", "Helo", "nmae", "prnt", "it", "Helo", "wrold"), words);
  }
}
