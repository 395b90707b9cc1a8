/*
 * Checks that the repositories client parses the repositories value of composer.json, in its list
 * form and its object form, into one compact JSON string per entry. The map handed to parse stands
 * for the file's top-level keys, so the composer.json on disk stays empty and only supplies the
 * file argument.
 */
package com.jetbrains.php.composer.json.cache;

import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RepositoriesComposerConfigTest {
  @Test
  void repositoriesOfComposerJsonAreReadInBothForms(@TempDir Path folder) throws Exception {
    Path json = Files.writeString(folder.resolve("composer.json"), "{}");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    RepositoriesComposerConfig client = ComposerConfigClient.EP_NAME.findExtensionOrFail(RepositoriesComposerConfig.class);
    var composerJson = LocalFileSystem.getInstance().findFileByPath(json.toString());
    // the list form keeps each entry; the object form names each entry by its key
    assertEquals(List.of("{\"type\":\"vcs\",\"url\":\"../lib\"}"),
                 client.parse(project, Map.of("repositories", JsonParser.parseString("[{\"type\": \"vcs\", \"url\": \"../lib\"}]")), composerJson));
    // The output is Gson's compact form without spaces. The key is appended as name after the
    // entry's own fields, and a false entry becomes an object holding only its name.
    assertEquals(List.of("{\"type\":\"path\",\"name\":\"local\"}", "{\"name\":\"packagist.org\"}"),
                 client.parse(project, Map.of("repositories", JsonParser.parseString("{\"local\": {\"type\": \"path\"}, \"packagist.org\": false}")), composerJson));
  }
}
