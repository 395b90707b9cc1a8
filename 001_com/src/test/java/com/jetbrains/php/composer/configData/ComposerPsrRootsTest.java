/*
 * Checks the PSR roots the registered Composer config client derives from the autoload and
 * autoload-dev sections of composer.json. A listener around the client is checked for change
 * detection first. Then the client parses the two sections, and its roots are reduced to a map
 * from path (relative to the folder) to prefix, with " test" added for test roots. That map is
 * compared with the expected one.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.roots.PhpPsrComposerConfig;
import com.jetbrains.php.roots.PhpSourceRootTemplate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComposerPsrRootsTest {
  @Test
  void psrRootsComeFromTheAutoloadSectionsOfComposerJson(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), """
      {"name": "acme/app",
       "autoload": {"psr-4": {"App\\\\": "src/"}, "psr-0": {"Legacy_": ["lib", "old/"]}},
       "autoload-dev": {"psr-4": {"App\\\\Tests\\\\": "tests"}}}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(folder.resolve("composer.json").toString());
    // findExtensionOrFail throws if no PhpPsrComposerConfig client is registered.
    PhpPsrComposerConfig client = ComposerConfigClient.EP_NAME.findExtensionOrFail(PhpPsrComposerConfig.class);

    // the registered client reads the sections it asks for; the same sections again are no change
    ComposerConfigListener<?> listener = new ComposerConfigListener<>(client);
    JsonElement json = ComposerConfigUtils.parseJson(composerJson);
    // The first call reports a change and the second, with the same JSON, does not. The listener
    // keeps the sections it last saw.
    assertTrue(listener.wasUpdated(json, composerJson, project));
    assertFalse(listener.wasUpdated(json, composerJson, project));

    JsonObject sections = json.getAsJsonObject();
    // Only the two autoload sections are passed to parse; the roots are then asked for by the
    // composer.json's path.
    Map<String, PhpSourceRootTemplate> roots =
      client.parse(project, Map.of("autoload", sections.get("autoload"), "autoload-dev", sections.get("autoload-dev")), composerJson)
        .getPsrRoots(composerJson.getPath());
    Map<String, String> found = new TreeMap<>();
    String base = composerJson.getParent().getPath();
    // The folder's path is cut from the front of each root. For example, base /t and source /t/src
    // give /src. The expected map shows that the trailing slashes of src/ and old/ do not appear.
    roots.values().forEach(root -> found.put(root.getSourcePath().substring(base.length()), root.getPrefix() + (root.isTest() ? " test" : "")));
    // psr-4 keeps its namespace as the prefix, psr-0 has none; autoload-dev roots are test roots
    assertEquals(Map.of("/src", "App\\", "/lib", "", "/old", "", "/tests", "App\\Tests\\ test"), found);
  }
}
