/*
 * Keeps the project's test framework settings in a concurrent map keyed by
 * PhpTestFrameworkSettings.computeKey, so each key holds at most one settings object. Settings
 * enter through addIfAbsent, either directly or via setSettings and loadState. getState and
 * loadState convert the map to and from a root element with a phpunit_settings child, and
 * registered loaders decide how each child is read. When a project is given, interpreter id
 * remappings are applied to settings that depend on an interpreter, and listeners are notified
 * after each load.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettings;
import com.jetbrains.php.testFramework.PhpTestFrameworkStateListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitBaseSettingsManager implements PersistentStateComponent<Element> {
  /**
   * Skips fields equal to their defaults, so the stored XML holds only changed values.
   */
  protected static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  protected static final String SETTINGS = "phpunit_settings";
  protected static final String ROOT = "root";
  protected final Project myProject;
  protected Map<PhpTestFrameworkSettings.PhpTestFrameworkKey, PhpUnitSettings> mySettings = new ConcurrentHashMap<>();
  private final List<PhpTestFrameworkStateListener> myStateListeners = new SmartList<>();

  public PhpUnitBaseSettingsManager() {
    // Without a project there is no interpreter remapping subscription, and keys are computed with
    // a null project.
    this(null);
  }

  public PhpUnitBaseSettingsManager(@Nullable Project project) {
    myProject = project;
    if (myProject != null) {
      myProject.getMessageBus().connect().subscribe(PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener.TOPIC, new PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener() {
        @Override
        public void resolveInterpreterConflict(final @NotNull Map<String, String> oldInterpreterIdToNew) {
          final List<PhpUnitSettings> settings = getAllSettings();

          for (PhpUnitSettings setting : settings) {
            if (setting instanceof PhpSdkDependentConfiguration) {
              final String oldInterpreterId = ((PhpSdkDependentConfiguration)setting).getInterpreterId();
              // Settings whose interpreter id is absent from the map keep their current id.
              if (oldInterpreterIdToNew.containsKey(oldInterpreterId)) {
                ((PhpSdkDependentConfiguration)setting).setInterpreterId(oldInterpreterIdToNew.get(oldInterpreterId));
              }
            }
          }
        }
      });
    }
  }

  public List<PhpUnitSettings> getAllSettings() {
    // Returns an unmodifiable snapshot, so later map changes do not show in it.
    return mySettings.values().stream().toList();
  }

  public void setSettings(@NotNull List<PhpUnitSettings> settings) {
    mySettings.clear();
    for (PhpUnitSettings setting : settings) {
      // Duplicate keys keep the first setting in list order; listeners are not notified here,
      // unlike in loadState.
      addIfAbsent(setting, null, null);
    }
  }

  @Nullable
  public PhpUnitSettings getSettingsByName(@Nullable String name) {
    if (StringUtil.isEmpty(name)) return null;

    for (PhpUnitSettings setting : mySettings.values()) {
      // A linear scan; when several settings share a presentable name, which one is returned
      // depends on map iteration order.
      if (StringUtil.equals(setting.getPresentableName(myProject), name)) {
        return setting;
      }
    }

    return null;
  }

  @Override
  public Element getState() {
    Element root = new Element(ROOT);
    // An empty map is stored as a bare root without the phpunit_settings child, which loadState
    // reads back as no settings.
    if (mySettings.isEmpty()) return root;

    Element element = new Element(SETTINGS);
    for (PhpUnitSettings phpUnitSettings : mySettings.values()) {
      Element settingElement = XmlSerializer.serialize(phpUnitSettings, myFilter);
      element.addContent(settingElement);
    }
    root.addContent(element);
    return root;
  }

  @Override
  public void loadState(@NotNull Element element) {
    mySettings.clear();
    Element settings = element.getChild(SETTINGS);
    if (settings != null) {
      PhpUnitSettingsLoader[] loaders = PhpUnitSettingsLoader.getInstances();

      for (Object o : settings.getChildren()) {
        Element settingElement = (Element)o;

        // Children that no loader accepts are dropped without notice.
        final PhpUnitSettings phpUnitSettings = load(loaders, settingElement);
        if (phpUnitSettings != null) addIfAbsent(phpUnitSettings, null, null);
      }
    }
    onSettingsUpdate();
  }

  @Nullable
  protected static PhpUnitSettings load(PhpUnitSettingsLoader @NotNull [] loaders, @NotNull Element element) {
    for (var loader : loaders) {
      // The first loader whose canLoad accepts the element's tag name wins, so loader order
      // decides overlaps.
      if (loader.canLoad(element.getName())) {
        return loader.load(element);
      }
    }
    return null;
  }

  public PhpUnitSettings addIfAbsent(
    final @NotNull PhpUnitSettings settings,
    final @Nullable String interpreterId,
    final @Nullable VirtualFile locationContext
  ) {

    final PhpTestFrameworkSettings.PhpTestFrameworkKey key = PhpTestFrameworkSettings.computeKey(myProject, settings, interpreterId, locationContext);
    // putIfAbsent keeps any existing entry: with two settings of the same computed key, the second
    // call leaves the map unchanged and returns the first object, so callers should use the
    // returned value.
    PhpUnitSettings oldValue = mySettings.putIfAbsent(key, settings);
    return oldValue == null ? settings : oldValue;
  }

  protected void onSettingsUpdate() {
    for (PhpTestFrameworkStateListener listener : myStateListeners) {
      listener.onSettingsUpdate();
    }
  }

  public void addListener(final @NotNull Disposable parentDisposable, final @NotNull PhpTestFrameworkStateListener listener) {
    // The listener is removed once parentDisposable is disposed.
    ContainerUtil.add(listener, myStateListeners, parentDisposable);
  }
}
