/*
 * Caches detected test framework versions as strings, keyed first by framework type ID and then by
 * configuration ID, and persists them through the platform's state component mechanism. Static
 * helpers send each configuration to one of two stores: a project service when a project is given
 * and the configuration is project-level, otherwise an application service. Both stores share the
 * same logic and differ only in storage settings. CacheState holds the two-level map that the
 * serializer reads and writes.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkVersionCache implements PersistentStateComponent<PhpTestFrameworkVersionCache.CacheState> {
  /**
   * Structure of method result cache equivalent to:
   * ```
   * {
   *  "PHPUnit": {
   *    "{CONFIGURATION_ID}":
   *    "x.y.z",
   *    "{CONFIGURATION_ID}":
   *    "x.y.z",
   *    ...
   *  },
   *  "Selenium2":
   *    ...
   *  ...
   * }
   * ```
   */
  private CacheState myState = new CacheState();

  /**
   * A missing or empty cached string gives null; otherwise the text is handed to
   * Version.parseVersion.
   */
  @Nullable
  public static Version getCachedVersion(@Nullable final Project project, @NotNull final PhpTestFrameworkConfiguration key) {
    final String cache = getCache(project, key);
    return StringUtil.isNotEmpty(cache) ? Version.parseVersion(cache) : null;
  }

  /**
   * The configuration must report a framework type, as the assert requires. Its ID for the given
   * project selects the inner entry, and a null ID yields null.
   */
  @Nullable
  public static String getCache(@Nullable final Project project, @NotNull final PhpTestFrameworkConfiguration key) {
    PhpTestFrameworkVersionCache instance = getInstance(project, key);

    if (instance != null) {
      PhpTestFrameworkType type = key.getFrameworkType();

      assert type != null;
      return instance.getCachedVersion(type, key.getId(project));
    }

    return null;
  }

  /**
   * A null version removes the configuration's entry instead of storing it. The store is chosen
   * exactly as for reads.
   */
  public static void setCache(@Nullable Project project,
                        @NotNull final PhpTestFrameworkConfiguration key,
                        @Nullable final String version) {
    PhpTestFrameworkVersionCache instance = getInstance(project, key);

    if (instance != null) {
      PhpTestFrameworkType type = key.getFrameworkType();

      assert type != null;
      instance.setCachedVersion(type, key.getId(project), version);
    }
  }

  /**
   * Drops the framework's whole entry, for every configuration, from the application store each
   * time. It drops it from the project store only when a project is given, whichever level the
   * configurations use.
   */
  public static void clearCache(@Nullable Project project, @NotNull PhpTestFrameworkType frameworkType) {
    ApplicationManager.getApplication().getService(PhpFrameworkVersionApplicationCache.class).clear(frameworkType);

    if (project != null) {
      project.getService(PhpFrameworkVersionProjectCache.class).clear(frameworkType);
    }
  }

  /**
   * A null project always routes to the application store, even for project-level configurations.
   */
  private static PhpTestFrameworkVersionCache getInstance(
    @Nullable Project project,
    @NotNull final PhpTestFrameworkConfiguration key) {
    if (project != null && key.isProjectLevel()) {
      return project.getService(PhpFrameworkVersionProjectCache.class);
    }

    return ApplicationManager.getApplication().getService(PhpFrameworkVersionApplicationCache.class);
  }

  @Override
  public CacheState getState() {
    return myState;
  }

  /**
   * Replaces the live state object wholesale. getState hands out that same object, so later
   * setCachedVersion calls change what gets saved.
   */
  @Override
  public void loadState(final @NotNull CacheState state) {
    myState = state;
  }

  public void setCachedVersion(@NotNull final PhpTestFrameworkType frameworkType,
                               @NotNull final String id,
                               @Nullable final String version) {
    if (version == null) {
      myState.removeVersion(frameworkType.getID(), id);
    }
    else {
      myState.setVersion(frameworkType.getID(), id, version);
    }
  }

  /**
   * A null ID returns null without touching the map.
   */
  @Nullable
  public String getCachedVersion(@NotNull final PhpTestFrameworkType frameworkType, @Nullable final String id) {
    return id != null ? myState.getVersion(frameworkType.getID(), id) : null;
  }

  public void clear(@NotNull final PhpTestFrameworkType frameworkType) {
    String cacheId = frameworkType.getID();

    myState.getVersionCache().remove(cacheId);
  }

  /**
   * Both subclasses use the same component name but separate storages. The application one lists
   * the older file as deprecated beside a dedicated cache file, with roaming disabled for both.
   * The project one keeps the project's php-test-framework.xml.
   */
  @State(name = "PhpTestFrameworkVersionCache", storages = {
    @Storage(value = "php-test-framework.xml", roamingType = RoamingType.DISABLED, deprecated = true),
    @Storage(value = "php-test-framework-cache.xml", roamingType = RoamingType.DISABLED)
  })
  private static class PhpFrameworkVersionApplicationCache extends PhpTestFrameworkVersionCache {
  }

  @State(name = "PhpTestFrameworkVersionCache", storages = @Storage(value = "php-test-framework.xml"))
  private static class PhpFrameworkVersionProjectCache extends PhpTestFrameworkVersionCache {
  }

  /**
   * Outer map from framework type ID to per-configuration versions, serialized as tool elements
   * with a tool_name attribute inside tools_cache.
   */
  public static class CacheState {
    private Map<String, PhpTestFrameworkVersions> myVersionCache = new HashMap<>();

    @Tag("tools_cache")
    @MapAnnotation(entryTagName = "tool", keyAttributeName = "tool_name", surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false)
    public @NotNull Map<String, PhpTestFrameworkVersions> getVersionCache() {
      return myVersionCache;
    }

    public void setVersionCache(@NotNull Map<String, PhpTestFrameworkVersions> versionCache) {
      myVersionCache = versionCache;
    }

    @Nullable
    public String getVersion(@NotNull final String frameworkId, @NotNull final String id) {
      if (myVersionCache.containsKey(frameworkId)) {
        return myVersionCache.get(frameworkId).getCachedVersion(id);
      }

      return null;
    }

    /**
     * Creates the inner map on the first write for a framework ID.
     */
    public void setVersion(@NotNull final String frameworkId, @NotNull final String id, @NotNull final String version) {
      if (!myVersionCache.containsKey(frameworkId)) {
        myVersionCache.put(frameworkId, new PhpTestFrameworkVersions());
      }

      myVersionCache.get(frameworkId).setCachedVersion(id, version);
    }

    /**
     * An inner map left empty after removal is dropped too. If PHPUnit holds only id a, removing a
     * leaves PHPUnit absent from the outer map, so getVersion then returns null through its
     * containsKey check.
     */
    public void removeVersion(@NotNull final String frameworkId, @NotNull final String id) {
      if (myVersionCache.containsKey(frameworkId)) {
        PhpTestFrameworkVersions versions = myVersionCache.get(frameworkId);

        versions.setCachedVersion(id, null);

        if (versions.getVersionCache().isEmpty()) {
          myVersionCache.remove(frameworkId);
        }
      }
    }
  }

  /**
   * Inner map from configuration ID to version string, written as info elements with id and
   * version attributes.
   */
  @Tag("cache")
  private static class PhpTestFrameworkVersions {
    private Map<String, String> myVersionCache = new HashMap<>();

    @Tag("versions")
    @MapAnnotation(entryTagName = "info", keyAttributeName = "id", valueAttributeName = "version", surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false)
    public Map<String, String> getVersionCache() {
      return myVersionCache;
    }

    public void setVersionCache(Map<String, String> versionCache) {
      myVersionCache = versionCache;
    }

    /**
     * Null removes the ID, so this setter never stores a null version.
     */
    public void setCachedVersion(@NotNull final String id, @Nullable final String version) {
      if (version == null) {
        myVersionCache.remove(id);
      }
      else {
        myVersionCache.put(id, version);
      }
    }

    @Nullable
    public String getCachedVersion(@Nullable final String id) {
      return id != null ? myVersionCache.get(id) : null;
    }
  }
}
