/*
 * Reads the repositories section of composer.json and turns each repository entry into a JSON
 * string. On consume, it announces the list on the application message bus and rebuilds the
 * package cache through ComposerPackagesCache.reload. parse and consume are the two halves of a
 * ComposerConfigClient, and getPath names the section handed to parse.
 */
package com.jetbrains.php.composer.json.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.composer.configData.ComposerConfigClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class RepositoriesComposerConfig implements ComposerConfigClient<List<String>> {

  @NotNull
  public static final Topic<ComposerRepositoriesChangedListener> TOPIC = Topic.create("composerRepositoriesChanged",
                                                                                      ComposerRepositoriesChangedListener.class);

  @Override
  public List<String> parse(@NotNull Project project,
                            @NotNull Map<String, JsonElement> elements,
                            @NotNull final VirtualFile composerJson) {
    // An empty section gives null, not an empty list. Array entries are kept as their JSON text;
    // in object form each key becomes an object with a name field; values of any other JSON type
    // are skipped.
    if (elements.isEmpty()) return null;
    List<String> repos = new ArrayList<>();
    for (Map.Entry<String, JsonElement> element : elements.entrySet()) {
      JsonElement jsonElement = element.getValue();
      if (jsonElement instanceof JsonArray) {
        for (int i = 0; i < ((JsonArray)jsonElement).size(); i++) {
          repos.add(((JsonArray)jsonElement).get(i).toString());
        }
      }
      else if (jsonElement instanceof JsonObject) {
        JsonObject obj = (JsonObject)jsonElement;
        Set<String> keys = obj.keySet();

        for (String key : keys) {
          final JsonObject rep = createObjectWithName(key, obj.get(key));
          repos.add(rep.toString());
        }
      }
    }
    return repos;
  }

  /**
   * Example: key "foo" with value {"type":"vcs"} gives {"type":"vcs","name":"foo"}, and key "bar"
   * with a string value gives {"name":"bar"}. A name field already present in the value is
   * overwritten.
   */
  @NotNull
  private static JsonObject createObjectWithName(String key, JsonElement value) {
    // if the value is simple the object will be empty
    // if the value is composite then the object will be our own. we mustn't modify the user's config
    final JsonObject toReturn = value instanceof JsonObject ? ((JsonObject)value).deepCopy() : new JsonObject();
    toReturn.addProperty("name", key);
    return toReturn;
  }

  @Override
  public void consume(List<String> repositories, @NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode() ||
        ApplicationManager.getApplication().isHeadlessEnvironment()) {
      return;
    }

    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).repositoriesChanged(repositories);
    ComposerPackagesCache.reload(project);
  }

  @Override
  @NotNull
  public List<String> getPath() {
    return new SmartList<>("repositories");
  }
}
