/*
 * Checks which JSON line markers a composer.json gets once it is registered with the project and
 * an available update is stored for one package. The static markers helper asks every JSON line
 * marker provider about every PSI element of the file. It records each hit as the element's text
 * and tooltip, and the script marker test reuses it. The test compares that list with the expected
 * markers for the php entry, the repositories key and the updatable package.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.json.JsonLanguage;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.update.ComposerAvailablePackageVersionsService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ComposerJsonLineMarkersTest {
  @Test
  void composerJsonGetsMarkersForPhpSettingsRepositoriesAndPackageUpdates(@TempDir Path folder) throws Exception {
    Path json = Files.writeString(folder.resolve("composer.json"), """
      {"require": {"php": ">=8.1", "symfony/console": "^6.0", "psr/log": "^3.0"},
       "repositories": [{"type": "path", "url": "../lib"}]}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(json.toString());
    // Registers the written file's path with the project's Composer data before any markers are
    // asked for. The update that follows is stored as Symfony/Console while the file spells it
    // symfony/console, so the expected update marker depends on names matching regardless of case.
    // psr/log has no stored version and gets no marker.
    ComposerDataService.getInstance(project).setConfigPathAndLibraryUpdateStatus(composerJson.getPath(), false);
    // as the update-availability check stores what `composer update --dry-run` offers
    ComposerAvailablePackageVersionsService.getInstance(project, composerJson).updateAvailableVersions(Map.of("Symfony/Console", "6.4.1"));

    // php opens the PHP settings, repositories shows the package cache's state (no Composer is configured), and
    // symfony/console has a newer version
    assertEquals(List.of("\"php\" !composer.json.open.tool.settings.intention!",
                         "\"repositories\" !composer.json.exec.not.configured!",
                         "\"symfony/console\" !tooltip.update!"),
                 markers(project, composerJson));
  }

  /**
   * Collects markers in provider order first and document order second, because the whole tree is
   * walked once per provider, so two providers' markers are never interleaved by position. Each
   * entry starts with getText() of the marked element, which keeps a string literal's quotes, so
   * the key php is recorded as "php".
   */
  public static List<String> markers(Project project, VirtualFile file) {
    List<String> markers = new ArrayList<>();
    PsiElement root = PsiManager.getInstance(project).findFile(file);
    for (LineMarkerProvider provider : new LanguageExtension<LineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider")
      .allForLanguage(JsonLanguage.INSTANCE)) {
      for (PsiElement element : SyntaxTraverser.psiTraverser(root).preOrderDfsTraversal()) {
        LineMarkerInfo<?> info = provider.getLineMarkerInfo(element);
        // Elements for which a provider returns null are skipped, and a marker without a tooltip
        // would be recorded with the text null.
        if (info != null) markers.add(element.getText() + " " + info.getLineMarkerTooltip());
      }
    }
    return markers;
  }
}
