/*
 * Checks the features PHP gives the completion ranking model. It opens a temporary folder holding
 * one PHP file as a project. Every PHP context feature provider is asked about a lookup whose
 * caret sits in a static method, and their results are merged into one map. The element feature
 * provider is then asked about the variant g, which is offered after $this->. The file's PSI, read
 * once, feeds both checks.
 */
package com.jetbrains.php.completion.ml;

import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.ml.ContextFeatureProvider;
import com.intellij.codeInsight.completion.ml.ContextFeatures;
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider;
import com.intellij.codeInsight.completion.ml.MLFeatureValue;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.idea.CompleteStarter;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.completion.PhpLookupElementType;
import com.jetbrains.php.lang.PhpLanguage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpCompletionFeaturesTest {
  @Test
  void theRankingFeaturesOfAPlaceAndItsVariants(@TempDir Path folder) throws Exception {
    // The text holds both places the checks use: the word return inside the static make(), and the
    // unfinished $this-> inside g(). The offsets below find them with indexOf.
    String text = "<?php\nclass A {\n  static function make() { return 1; }\n  function g() { $this->; }\n}\n";
    Files.writeString(folder.resolve("a.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The file was just written to disk, so it is looked up through the local file system. This
    // needs the application started and the project opened first.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));

    // as the ranking asks them for the lookup shown in a static method: the scope there, the project's language level
    Map<String, MLFeatureValue> context = new HashMap<>();
    for (ContextFeatureProvider provider : new LanguageExtension<ContextFeatureProvider>("com.intellij.completion.ml.contextFeatures")
      .allForLanguage(PhpLanguage.INSTANCE)) {
      // Each provider's map is merged into one. If two providers give the same key, the value put
      // last wins. The caret element is the token at the offset of "return", which lies inside
      // make().
      context.putAll(provider.calculateFeatures(lookup(project, file, file.findElementAt(text.indexOf("return")))));
    }
    assertEquals(MLFeatureValue.categorical(PhpElementScope.STATIC_METHOD), context.get("scope"));
    // The language level is checked only as a float of at least 50, not as a fixed value. The
    // whole map is printed if the check fails.
    assertTrue(context.get("lang_level") instanceof MLFeatureValue.FloatValue value && value.getValue() >= 50, context.toString());

    // and for each variant after $this->: its kind
    ElementFeatureProvider elements = new LanguageExtension<ElementFeatureProvider>("com.intellij.completion.ml.elementFeatures")
      .forLanguage(PhpLanguage.INSTANCE);
    // The offset of "; }\n}" is the position just after "$this->", where the caret would stand. Of
    // the variants offered there, the one whose lookup string is g is taken; orElseThrow fails the
    // test if it is not offered.
    LookupElement g = CompleteStarter.Companion.complete(file, text.indexOf("; }\n}")).stream()
      .filter(e -> e.getLookupString().equals("g")).findFirst().orElseThrow();
    // The provider gets a location built from null and a context with no features. The assertion
    // therefore holds only if element_type comes from the lookup element itself.
    assertEquals(MLFeatureValue.categorical(PhpLookupElementType.METHOD),
                 elements.calculateFeatures(g, new CompletionLocation(null), new ContextFeatures() {}).get("element_type"));
  }

  /** The lookup shown in the file with the caret at the element, as the ranking hands it to the providers. */
  private static Lookup lookup(Project project, PsiFile file, PsiElement element) {
    // Only the file, the caret element and the project are supplied. These three values are all
    // this lookup gives the context providers.
    return new Lookup() {
      @Override
      public PsiFile getPsiFile() {
        return file;
      }

      @Override
      public PsiElement getPsiElement() {
        return element;
      }

      @Override
      public Project getProject() {
        return project;
      }
    };
  }
}
