/*
 * Exercises the run marker on a composer.json script key. The shared markers helper must report a
 * single Run Script marker on mark. The actions of the first JSON run line marker contributor,
 * fired with an event carrying the project and the key element, add the script's run configuration
 * and then run it. Running the script creates a file in the project folder, which the test waits
 * for.
 */
package com.jetbrains.php.composer.run;

import com.intellij.execution.RunManager;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.json.JsonLanguage;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.json.ComposerJsonLineMarkersTest;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerScriptRunLineMarkerTest {
  @Test
  void aScriptOfComposerJsonIsRunAndItsConfigurationAddedFromItsMarker(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    // The escaped quotes in the text block become escaped quotes in the JSON, so the script's
    // value reads @php -r "touch('marked.txt');". The file it creates is expected in the project
    // folder.
    Path json = Files.writeString(folder.resolve("composer.json"), """
      {"name": "acme/app", "scripts": {"mark": "@php -r \\"touch('marked.txt');\\""}}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Trusted up front, because an untrusted project runs none of its scripts.
    TrustedProjects.setProjectTrusted(project, true);
    var composerJson = LocalFileSystem.getInstance().findFileByPath(json.toString());
    assertEquals(List.of("\"mark\" Run Script"), ComposerJsonLineMarkersTest.markers(project, composerJson));

    PsiFile file = PsiManager.getInstance(project).findFile(composerJson);
    // indexOf finds the key, since the value mentions marked only after a single quote.
    // findElementAt then returns the leaf at the key's opening quote.
    PsiElement key = file.findElementAt(file.getText().indexOf("\"mark\""));
    RunLineMarkerContributor.Info info = RunLineMarkerContributor.EXTENSION.allForLanguage(JsonLanguage.INSTANCE).get(0).getInfo(key);
    AnActionEvent event = new AnActionEvent(project, dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project
                                                               : CommonDataKeys.PSI_ELEMENT.getName().equals(dataId) ? key : null, null);
    // the second action adds the script's configuration, the first runs it
    info.actions[1].actionPerformed(event);
    // Adding the configuration also selects it, and its name comes from the script's key.
    assertEquals("mark", RunManager.getInstance(project).getSelectedConfiguration().getConfiguration().getName());
    info.actions[0].actionPerformed(event);
    Path marked = folder.resolve("marked.txt");
    // The run may finish after actionPerformed returns, so the file is polled every 100 ms for up
    // to 600 tries, 60 seconds in all.
    for (int i = 0; i < 600 && !Files.exists(marked); i++) Thread.sleep(100);
    assertTrue(Files.exists(marked));
  }
}
