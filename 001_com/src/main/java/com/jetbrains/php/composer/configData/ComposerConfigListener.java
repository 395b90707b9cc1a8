/*
 * Tracks, for each config file, the JSON values found at a client's slash-separated paths and
 * hands parsed data to that client only when something changed. Both inform and wasUpdated go
 * through getNewData, which checks that the client accepts the file and compares each path's
 * current element with the one seen last. It then asks the client to parse and compares the result
 * with the last parsed data for that file. reset drops the remembered state for one file or for
 * all files, so the next call starts fresh.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ComposerConfigListener<T> {
  private static final Logger LOG = Logger.getInstance(ComposerConfigListener.class);
  @NotNull
  private final ComposerConfigClient<T> myClient;
  /**
   * Tracked config elements per config file, used for detecting changes.
   */
  private final Map<VirtualFile, List<ComposerConfigElement>> myConfigElements;
  /**
   * Last non-null parsed result per config file; the entry is removed when parse returns null.
   */
  private final Map<VirtualFile, T> myOldDataMap;

  ComposerConfigListener(@NotNull ComposerConfigClient<T> client) {
    myConfigElements = new ConcurrentHashMap<>();
    myOldDataMap = new ConcurrentHashMap<>();
    myClient = client;
  }

  @NotNull
  public ComposerConfigClient<T> getClient() {
    return myClient;
  }

  /**
   * Shares getNewData with inform, so this call also records the new elements and data, and a
   * later inform with the same content and initialized false returns nothing.
   */
  public boolean wasUpdated(@Nullable JsonElement fileElement, final @NotNull VirtualFile config, @NotNull Project project) {
    return getNewData(fileElement, config, project, false) != null;
  }

  @Nullable
  private T getNewData(@Nullable JsonElement fileElement,
                       final @NotNull VirtualFile config,
                       @NotNull Project project,
                       boolean initialized) {
    if (!myClient.isAccept(project, config)) {
      return null;
    }

    // putIfAbsent keeps the existing elements, and with them their remembered values, across calls
    // for the same file.
    myConfigElements.putIfAbsent(config, ContainerUtil.map(myClient.getPath(), path -> new ComposerConfigElement(path)));

    boolean wasUpdated = false;
    Map<String, JsonElement> updated = new HashMap<>();
    for (ComposerConfigElement element : myConfigElements.get(config)) {
      JsonElement newElement = findElement(fileElement, element.path, 0);
      // update is called before the OR so that every element stores its new value even after an
      // earlier one has already changed.
      wasUpdated = element.update(newElement) || wasUpdated;
      // Keyed by the last path segment, so paths "a/x" and "b/x" both write key "x" and the later
      // one wins.
      updated.put(element.getName(), newElement);
    }
    // With initialized true the client parses even when no element changed.
    if (!initialized && !wasUpdated) {
      return null;
    }
    T newData = myClient.parse(project, updated, config);
    T oldData = myOldDataMap.get(config);
    // The ternary binds first: a null result with null old data returns null, while a non-null
    // result goes on whenever initialized is true.
    if (newData == null ? oldData == null : newData.equals(oldData) && !initialized) {
      // no changes in the parsed data
      if (LOG.isTraceEnabled()) {
        LOG.trace("inform(), no changed with initialized=" + initialized + "\n" +
                  "old " + (oldData == null ? "<null>" : oldData) + "\n" +
                  "new " + (newData == null ? "<null>" : newData)
        );
      }
      return null;
    }
    if (newData != null) {
      myOldDataMap.put(config, newData);
    }
    else {
      myOldDataMap.remove(config);
    }
    return newData;
  }

  public void inform(@Nullable JsonElement fileElement,
                     final @NotNull VirtualFile config,
                     @NotNull Project project,
                     boolean initialized) {
    T newData = getNewData(fileElement, config, project, initialized);
    if (newData == null) {
      // nothing to consume
      return;
    }
    myClient.consume(newData, project, config);
  }

  public boolean usesConfigClient(ComposerConfigClient<?> configClient) {
    return myClient == configClient;
  }

  public void reset(@Nullable String configPath) {
    if (configPath != null) {
      // Keys are VirtualFile, so the entry is matched by comparing the path string.
      VirtualFile toRemove = ContainerUtil.find(myConfigElements.keySet(), file -> configPath.equals(file.getPath()));
      if (toRemove != null) {
        myConfigElements.remove(toRemove);
        myOldDataMap.remove(toRemove);
      }
    }
    else {
      myConfigElements.clear();
      myOldDataMap.clear();
    }
  }

  public boolean isClientInstanceOf(Class<?>... classes) {
    return ContainerUtil.exists(classes, clazz -> clazz.isInstance(myClient));
  }

  /**
   * For example, path ["extra","x"] on {"extra":{"x":1}} yields 1; a missing key or a non-object
   * step yields null.
   */
  private static @Nullable JsonElement findElement(@Nullable JsonElement element, @NotNull List<String> path, int index) {
    if (element == null) {
      return null;
    }
    if (index == path.size()) {
      return element;
    }
    if (element.isJsonObject()) {
      JsonElement childElement = element.getAsJsonObject().get(path.get(index));
      return findElement(childElement, path, index + 1);
    }
    return null;
  }

  private static final class ComposerConfigElement {
    private final List<String> path;
    private JsonElement oldElement;

    private ComposerConfigElement(@NotNull String path) {
      this.path = StringUtil.split(path, "/");
    }

    public @NotNull String getName() {
      // An empty path yields the name "".
      return path.isEmpty() ? "" : path.get(path.size() - 1);
    }

    public boolean update(@Nullable JsonElement newElement) {
      // Objects.equals treats null on both sides as equal, so a path that stays missing is not a
      // change.
      boolean updated = !Objects.equals(newElement, oldElement);
      if (updated) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("update() and found change:\nold " + (oldElement == null ? "<null>" : oldElement.toString()) + "\n" +
                    "new " + (newElement == null ? "<null>" : newElement.toString()));
        }
        oldElement = newElement;
      }
      return updated;
    }
  }

}
