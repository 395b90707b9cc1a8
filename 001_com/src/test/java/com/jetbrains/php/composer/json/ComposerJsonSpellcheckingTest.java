/*
 * Checks that the JSON spellchecking strategy tokenizes only the description of a composer.json
 * and does not claim other JSON files. Each PSI element of the file goes to the strategy's
 * tokenizer with a consumer that splits the token text into words and records them. The word list
 * therefore shows exactly which text reached the spellchecker.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.JsonLanguage;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ComposerJsonSpellcheckingTest {
  @Test
  @SuppressWarnings("unchecked")
  void onlyTheDescriptionOfComposerJsonIsSpellchecked(@TempDir Path folder) throws Exception {
    // The name and keyword values hold misspelled words too, so their absence from the word list
    // shows that they are skipped rather than spelled right.
    Path path = Files.writeString(folder.resolve("composer.json"), """
      {"name": "acme/tpyo", "description": "A smal libary", "keywords": ["wrold"]}
      """);
    Path other = Files.writeString(folder.resolve("package.json"), "{\"description\": \"smal\"}");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiElement file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
    // forLanguage yields a single strategy for JSON, and the assertions expect it to be the one
    // that handles composer.json.
    SpellcheckingStrategy strategy = new LanguageExtension<SpellcheckingStrategy>("com.intellij.spellchecker.support")
      .forLanguage(JsonLanguage.INSTANCE);

    List<String> words = new ArrayList<>();
    TokenConsumer consumer = new TokenConsumer() {
      @Override
      public void consumeToken(PsiElement element, String text, boolean useRename, int offset, TextRange range, Splitter splitter) {
        // The splitter reports ranges within text, and substring turns each range back into its
        // word.
        splitter.split(text, range, word -> words.add(word.substring(text)));
      }
    };
    for (PsiElement element : PsiTreeUtil.collectElements(file, e -> true)) {
      strategy.getTokenizer(element).tokenize(element, consumer);
    }
    // The description key is itself among the words, followed by the value split into A, smal and
    // libary.
    assertEquals(List.of("description", "A", "smal", "libary"), words);
    // other JSON files are not composer.json's
    assertFalse(strategy.isMyContext(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(other))));
  }
}
