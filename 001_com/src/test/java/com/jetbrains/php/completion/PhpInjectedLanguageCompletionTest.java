/*
 * Checks completion in two injection-related places. At a heredoc opener, the identifiers offered
 * are the literal texts from configured PHP injection places, read from an IntelliLang.xml in a
 * config folder set through "idea.config.path". Inside a `#[Language(...)]` attribute argument,
 * the registered language IDs are offered, and they come quoted when the caret is outside a
 * string. `complete` works like the other suites' helper but keeps contributor order and
 * duplicates.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.idea.CompleteStarter;
import com.intellij.lang.Language;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.injection.PhpLanguageAttributeInjector;
import com.jetbrains.php.lang.PhpLangUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpInjectedLanguageCompletionTest {
  @AfterEach
  void forgetConfigFolder() {
    // Clears the property after every test so that later tests in the same JVM do not read this
    // config folder.
    System.clearProperty("idea.config.path");
  }

  /** The lookup strings the registered contributors give where the text has a caret mark. */
  private static List<String> complete(Path folder, String text) throws Exception {
    Files.writeString(folder.resolve("a.php"), text.replace("<caret>", ""));
    PluginTestUtil.startApplication();
    PsiFile file = PsiManager.getInstance(PluginTestUtil.openProject(folder))
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
    // Nothing is sorted or deduplicated here, so `List.of("SQL")` means the heredoc case yields
    // exactly one item.
    return CompleteStarter.Companion.complete(file, text.indexOf("<caret>")).stream().map(LookupElement::getLookupString).toList();
  }

  @Test
  void heredocIdentifiersAreTheLiteralPlacesOfThePhpInjections(@TempDir Path folder, @TempDir Path config) throws Exception {
    Files.createDirectories(config.resolve("options"));
    // There are three places. The SQL literal belongs to the "php" injector. The `withText` place
    // gives no literal language name. The XML literal belongs to the "java" injector. The
    // assertion expects only "SQL", so the other two add nothing.
    Files.writeString(config.resolve("options/IntelliLang.xml"), """
      <application><component name="LanguageInjectionConfiguration">
        <injection language="SQL" injector-id="php"><place><![CDATA[phpLiteralExpression("SQL")]]></place>
          <place><![CDATA[phpLiteralExpression().withText("x")]]></place></injection>
        <injection language="XML" injector-id="java"><place><![CDATA[phpLiteralExpression("XML")]]></place></injection>
      </component></application>
      """);
    System.setProperty("idea.config.path", config.toString());
    // With the mark removed, the caret sits right after "<<<", where the heredoc identifier goes.
    assertEquals(List.of("SQL"), complete(folder, "<?php\n$x = <<<<caret>\nselect 1\n;\n"));
  }

  @Test
  void languageAttributeOffersInjectableLanguageIds(@TempDir Path folder) throws Exception {
    // Imports the attribute under the name that `toName` produces, then leaves the caret inside a
    // parameter attribute's argument list.
    String prefix = "<?php\nuse " + PhpLangUtil.toName(PhpLanguageAttributeInjector.LANGUAGE_ATTRIBUTE_FQN) + ";\nfunction f(#[Language(";
    List<String> inString = complete(folder, prefix + "\"<caret>\")] $s) {}\n");
    assertTrue(inString.contains("PHP") && inString.contains("JSON"), inString.toString());
    // Every item offered inside the string must be a language ID that `findLanguageByID` resolves.
    assertTrue(inString.stream().allMatch(id -> Language.findLanguageByID(id) != null), inString.toString());
    // With no string around the caret, the same IDs are offered wrapped in double quotes.
    assertTrue(complete(folder, prefix + "<caret>)] $s) {}\n").containsAll(List.of("\"PHP\"", "\"JSON\"")));
  }
}
