/*
 * Checks that a file view provider factory is registered for the injectable PHP language and none
 * for the plain one. It then asks the PSI manager of an opened project for the provider of an
 * in-memory file in the injectable language, and checks that provider's base language and text.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.LanguageFileViewProviders;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class PhpInjectedFileViewProviderFactoryTest {
  @Test
  void injectedPhpFilesGetTheRegisteredProviderInTheirOwnLanguage(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    assertInstanceOf(PhpInjectedFileViewProviderFactory.class, LanguageFileViewProviders.INSTANCE.forLanguage(PhpLanguage.INJECTABLE_INSTANCE));
    assertNull(LanguageFileViewProviders.INSTANCE.forLanguage(PhpLanguage.INSTANCE));
    // The light virtual file carries its language and its text "$x" in memory, so nothing is
    // written to disk.
    FileViewProvider provider = PsiManager.getInstance(project).findViewProvider(new LightVirtualFile("a.php", PhpLanguage.INJECTABLE_INSTANCE, "$x"));
    assertEquals(PhpLanguage.INJECTABLE_INSTANCE, provider.getBaseLanguage());
    // getContents gives a CharSequence, hence the toString before comparing.
    assertEquals("$x", provider.getContents().toString());
  }
}
