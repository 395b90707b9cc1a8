/*
 * Tests when the Symfony live templates are switched on. Each test writes composer.json into a
 * temporary folder, plus composer.lock when an installed version is given, opens the folder, and
 * registers one switched-off template of the Symfony group. The first test feeds composer.json to
 * the Symfony Composer config client by hand and changes the Symfony constraint between calls. The
 * second runs three post-startup activities in order and then changes the project's PHP language
 * level. Both check the template's deactivated flag after each step.
 */
package com.intellij.symfony.liveTemplates;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.lib.ComposerLibraryStartupActivity;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.roots.PhpDetectPsrRootsOnProjectOpen;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SymfonyLiveTemplatesVisibilityTest {
  @Test
  void composerJsonRequiringSymfonyTurnsTheTemplatesOnFromPhp8(@TempDir Path folder) throws Exception {
    // This test writes no composer.lock, so only the constraint in composer.json is read.
    Project project = open(folder, "^6.2", null);
    TemplateImpl template = symfonyTemplate();
    // The language level is set to 8.1 before the client reads composer.json, so only the
    // constraint changes between the steps below.
    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(PhpLanguageLevel.PHP810);
    SymfonyLiveTemplateComposerConfigClient client = ComposerConfigClient.EP_NAME.findExtensionOrFail(SymfonyLiveTemplateComposerConfigClient.class);
    inform(client, project, folder);
    // With ^6.2 and PHP 8.1 the template is turned on.
    assertFalse(template.isDeactivated());

    // Symfony 5.1.11 itself is not enough
    Files.writeString(folder.resolve("composer.json"), "{\"require\": {\"symfony/console\": \"5.1.11\"}}");
    inform(client, project, folder);
    // Going from ^6.2 to an exact 5.1.11 turns the template off again, so the client switches it
    // both ways.
    assertTrue(template.isDeactivated());

    // a constraint with a tab between its bounds is read by its lower bound
    Files.writeString(folder.resolve("composer.json"), "{\"require\": {\"symfony/console\": \">=6.2\\t<8.0\"}}");
    inform(client, project, folder);
    // The lower bound 6.2 is the same as in the first step, so the template is on once more.
    assertFalse(template.isDeactivated());
  }

  /** As Composer's config service does: the sections the client asks for, parsed and consumed. */
  private static void inform(SymfonyLiveTemplateComposerConfigClient client, Project project, Path folder) throws Exception {
    VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(folder.resolve("composer.json").toString());
    JsonObject json = ComposerConfigUtils.parseJson(composerJson).getAsJsonObject();
    Map<String, JsonElement> sections = new HashMap<>();
    // Only the top-level sections named by getPath are passed; a section missing from the file
    // maps to null, which is what JsonObject.get returns.
    for (String section : client.getPath()) sections.put(section, json.get(section));
    // parse turns the sections into the client's data, and consume then applies that data to the
    // project.
    client.consume(client.parse(project, sections, composerJson), project);
  }

  @Test
  void languageLevelChangeTurnsTheTemplatesOnWhereSymfonyIsInstalled(@TempDir Path folder) throws Exception {
    // The lock file records symfony/console v6.3.0 as installed.
    Project project = open(folder, "^6.3", "v6.3.0");
    TemplateImpl template = symfonyTemplate();
    // PSR-root detection, Composer library setup and the Symfony template activity run in this
    // order. Each is found among the registered post-startup activities by class, and orElseThrow
    // fails when one is not registered.
    for (Class<?> activityClass : List.of(PhpDetectPsrRootsOnProjectOpen.class, ComposerLibraryStartupActivity.class,
                                          SymfonyLiveTemplateStartupActivity.class)) {
      ProjectActivity activity = (ProjectActivity)ExtensionPointName.<Object>create("com.intellij.postStartupActivity").getExtensionList()
        .stream().filter(activityClass::isInstance).findFirst().orElseThrow();
      // execute is a suspend function, run to completion with runBlocking before the next activity
      // starts.
      BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> activity.execute(project, continuation));
    }

    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(PhpLanguageLevel.PHP820);
    // PHP 8.2 with Symfony 6.3 installed turns the template on.
    assertFalse(template.isDeactivated());
    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(PhpLanguageLevel.PHP740);
    // Lowering the level to PHP 7.4 turns it off again, with the installed version unchanged.
    assertTrue(template.isDeactivated());
  }

  private static Project open(Path folder, String constraint, String installed) throws Exception {
    // The constraint is written into the require of symfony/console as given, e.g. "^6.2".
    Files.writeString(folder.resolve("composer.json"), "{\"require\": {\"symfony/console\": \"" + constraint + "\"}}");
    // A null installed version writes no composer.lock.
    if (installed != null) {
      Files.writeString(folder.resolve("composer.lock"), "{\"packages\": [{\"name\": \"symfony/console\", \"version\": \"" + installed + "\"}]}");
    }
    PluginTestUtil.startApplication();
    return PluginTestUtil.openProject(folder);
  }

  /** The Symfony templates are not in the first commit: one of the group, switched off. */
  private static TemplateImpl symfonyTemplate() {
    TemplateImpl template = new TemplateImpl("notBlank", "#[Assert\\NotBlank]", "Symfony");
    template.setDeactivated(true);
    // Adding the template to TemplateSettings makes it one of the registered templates the code
    // under test can switch.
    TemplateSettings.getInstance().addTemplate(template);
    return template;
  }
}
