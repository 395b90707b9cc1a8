/*
 * Checks the Composer documentation provider for JSON. A required package that the packages cache
 * lists gets its Packagist URL, one not listed gets null, and a package completion item leads to
 * its key in composer.json. The system path property points into the temporary folder while the
 * cache file is written and the project is opened, and is restored in finally.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ComposerJsonDocumentationProviderTest {
  @Test
  void aRequiredPackageTheCacheKnowsIsDocumentedByItsPackagistPage(@TempDir Path folder) throws Exception {
    String text = "{\"require\": {\"psr/log\": \"^3.0\", \"acme/unknown\": \"^1.0\"}}";
    Path json = Files.writeString(folder.resolve("composer.json"), text);
    // The old value is saved. null means the property was unset, so finally then clears it rather
    // than setting it.
    String systemPath = System.getProperty("idea.system.path");
    System.setProperty("idea.system.path", folder.resolve("system").toString());
    try {
      // the packages cache (as Composer's packages list filled it) knows psr/log
      Path cache = Path.of(ComposerPackagesCache.getValidComposerJson());
      Files.createDirectories(cache.getParent());
      Files.writeString(cache, "[\"psr/log\"]");
      PluginTestUtil.startApplication();
      Project project = PluginTestUtil.openProject(folder);
      PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(json.toString()));
      // The provider is picked by type from the documentation providers for JSON; orElseThrow
      // fails if none is registered.
      DocumentationProvider provider = new LanguageExtension<DocumentationProvider>("com.intellij.lang.documentationProvider")
        .allForLanguage(JsonLanguage.INSTANCE).stream().filter(ComposerJsonDocumentationProvider.class::isInstance).findFirst().orElseThrow();

      // The element at the first character of the name lies in the string token of the psr/log
      // key.
      PsiElement known = file.findElementAt(text.indexOf("psr/log"));
      assertEquals(List.of("https://packagist.org/packages/psr/log"), provider.getUrlFor(known, known));
      PsiElement unknown = file.findElementAt(text.indexOf("acme/unknown"));
      // acme/unknown is required but is not in the cache, so no URL is given.
      assertNull(provider.getUrlFor(unknown, unknown));
      // a completion item of a package shows the documentation of that package's key
      PsiElement key = provider.getDocumentationElementForLookupItem(PsiManager.getInstance(project), new ComposerPackage("psr/log"), null);
      assertEquals("psr/log", ((JsonProperty)key.getParent()).getName());
    }
    finally {
      // The property is restored even when an assertion fails.
      if (systemPath == null) System.clearProperty("idea.system.path");
      else System.setProperty("idea.system.path", systemPath);
    }
  }
}
