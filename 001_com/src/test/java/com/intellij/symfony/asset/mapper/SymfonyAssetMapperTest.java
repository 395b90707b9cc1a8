/*
 * Tests the Symfony asset-mapper support against a project written into a JUnit temporary folder.
 * The project has an import map naming bootstrap and chart.js, bootstrap's file under
 * assets/vendor, and an app.js importing four modules. One test drives the goto host command
 * through HostCommand. The others open the folder as a project through IdeStarter and then run the
 * registered module-not-installed inspection, apply its quick fix against a stub console script,
 * or query the Symfony proximity provider. project() writes the files before it starts the
 * application and opens the folder.
 */
package com.intellij.symfony.asset.mapper;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.idea.IdeStarter;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.polySymbols.context.PolyContext;
import com.intellij.polySymbols.context.PolyContextSourceProximityProvider;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.HostCommand;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SymfonyAssetMapperTest {
  @Test
  void importedModuleGoesToItsFileInTheVendorAssets(@TempDir Path folder) throws Exception {
    files(folder);
    String out = HostCommand.output("goto", folder.resolve("app.js").toString(), "9");
    assertTrue(out.contains("assets/vendor/bootstrap/bootstrap.index.js:1:1"), out);
  }

  @Test
  void moduleMissingFromTheImportMapOrTheVendorAssetsIsReported(@TempDir Path folder) throws Exception {
    List<ProblemDescriptor> problems = problems(project(folder), folder);
    // bootstrap is installed, ./styles.css is a file; chart.js is in the map only, lodash nowhere
    assertEquals(List.of("3 !symfony.asset.mapper.run.import.map.install!", "4 !symfony.asset.mapper.run.import.map.require!"),
                 problems.stream().map(problem -> problem.getLineNumber() + 1 + " " + problem.getFixes()[0].getName()).toList());
  }

  @Test
  void requireFixRunsTheConsoleImportMapCommand(@TempDir Path folder) throws Exception {
    Project project = project(folder);
    // The stub console writes its own arguments into bin/ran beside itself, so the test can see
    // which command was started. The bin folder already exists because project() called files().
    Path console = Files.writeString(folder.resolve("bin/console"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/ran\"\n");
    // setExecutable returns false when the mode could not be changed, and then the script could
    // not run.
    assertTrue(console.toFile().setExecutable(true));
    ProblemDescriptor lodash = problems(project, folder).get(1);
    // The quick fix is applied inside a write command action on the project.
    WriteCommandAction.runWriteCommandAction(project, () -> ((LocalQuickFix)lodash.getFixes()[0]).applyFix(project, lodash));
    Path ran = folder.resolve("bin/ran");
    // the command runs in the background
    for (int i = 0; i < 600 && (!Files.exists(ran) || Files.size(ran) == 0); i++) Thread.sleep(100);
    // echo "$@" joins the arguments with spaces and ends with a newline, so the console got
    // exactly importmap:require lodash.
    assertEquals("importmap:require lodash\n", Files.readString(ran));
  }

  @Test
  void importMapModulesAreNearestToSymfonyBundles(@TempDir Path folder) throws Exception {
    Project project = project(folder);
    // findExtensionOrFail picks the registered SymfonyContextProximityProvider and throws when it
    // is not registered.
    PolyContextSourceProximityProvider provider = ExtensionPointName.<PolyContextSourceProximityProvider>create(
      "com.intellij.polySymbols.contextSourceProximityProvider").findExtensionOrFail(SymfonyContextProximityProvider.class);
    VirtualFile assets = LocalFileSystem.getInstance().findFileByPath(folder.resolve("assets").toString());
    // Proximity is asked only for dependencies of the Symfony-bundles package manager.
    PolyContextSourceProximityProvider.SourceKind bundles =
      new PolyContextSourceProximityProvider.SourceKind.PackageManagerDependency(PolyContext.PKG_MANAGER_SYMFONY_BUNDLES);
    // Of the two names asked about, only bootstrap, which the import map lists, comes back, at
    // Double.MAX_VALUE. vue appears in neither the map nor the result.
    assertEquals(Map.of("bootstrap", Double.MAX_VALUE),
                 provider.calculateProximity(project, assets, Set.of("bootstrap", "vue"), bundles).dependency2proximity());
  }

  /** What the registered inspection reports in app.js. */
  private static List<ProblemDescriptor> problems(Project project, Path folder) {
    // The inspection is looked up by short name in the project's current profile, and getTool
    // gives the LocalInspectionTool behind it.
    LocalInspectionTool tool = (LocalInspectionTool)InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool("SymfonyImportMapModuleIsNotInstalledInspection", project).getTool();
    VirtualFile app = LocalFileSystem.getInstance().findFileByPath(folder.resolve("app.js").toString());
    // processFile runs the tool over the whole of app.js and returns the problems it reports.
    return tool.processFile(PsiManager.getInstance(project).findFile(app), InspectionManager.getInstance(project));
  }

  /** A Symfony 6.4 project with an import map of three modules, one of them installed, and a script importing four. */
  private static void files(Path folder) throws Exception {
    // Only bootstrap gets a folder under assets/vendor; chart.js, though mapped, has none.
    Files.createDirectories(folder.resolve("assets/vendor/bootstrap"));
    Files.createDirectories(folder.resolve("bin"));
    Files.writeString(folder.resolve("assets/vendor/bootstrap/bootstrap.index.js"), "export default {};\n");
    // composer.json requires symfony/asset-mapper, and composer.lock records v6.4.0 of it as
    // installed.
    Files.writeString(folder.resolve("composer.json"), "{\"require\": {\"symfony/asset-mapper\": \"^6.4\"}}");
    Files.writeString(folder.resolve("composer.lock"), "{\"packages\": [{\"name\": \"symfony/asset-mapper\", \"version\": \"v6.4.0\"}]}");
    // The app entry has a path and is the entrypoint, pointing at app.js; the other two entries
    // carry only a version.
    Files.writeString(folder.resolve("importmap.php"), """
      <?php
      return [
          'app' => ['path' => './app.js', 'entrypoint' => true],
          'bootstrap' => ['version' => '5.3.2'],
          'chart.js' => ['version' => '4.4.0'],
      ];
      """);
    // In order, the imports are: a mapped and vendored module, a relative path, a mapped module
    // with no vendor folder, and a require of a module found nowhere.
    Files.writeString(folder.resolve("app.js"), """
      import 'bootstrap';
      import './styles.css';
      import { Chart } from 'chart.js';
      const lodash = require('lodash');
      """);
  }

  /** The project opened as the IDE starter opens it (its installed Composer packages read by the open activities). */
  private static Project project(Path folder) throws Exception {
    files(folder);
    PluginTestUtil.startApplication();
    // IdeStarter.start is a suspend function, bridged with runBlocking so that the project is open
    // when this returns.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> new IdeStarter().start(List.of(folder.toString()), continuation));
    List<Project> projects = List.of(ProjectManager.getInstance().getOpenProjects());
    // The last entry of the open-project list is taken as this folder's project.
    return projects.get(projects.size() - 1);
  }
}
