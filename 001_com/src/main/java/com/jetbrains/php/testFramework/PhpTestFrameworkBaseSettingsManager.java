/*
 * Keeps per-project test framework settings as a persistent component, with the state mapping each
 * framework ID to a settings object that holds its configurations. Subclasses supply
 * getConfigurations and setConfigurations; this base handles persistence, listener notification,
 * lookup by ID, and interpreter ID remapping. When a project is given, the constructor subscribes
 * to interpreter conflict events and rewrites the interpreter IDs of SDK-dependent configurations
 * in whatever state is current. loadState swaps in the deserialized state, attaches the project to
 * it if it lacks one, and then notifies the listeners.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkBaseSettingsManager
  implements PersistentStateComponent<PhpTestFrameworkBaseSettingsManager.State>, Disposable {
  /**
   * Null when the no-arg constructor is used; in that case no interpreter subscription is made,
   * and loadState cannot attach a project.
   */
  protected final Project myProject;
  protected State myState;
  /**
   * A copy-on-write list lets onSettingsUpdate iterate it while listeners are being added or
   * removed.
   */
  private final List<PhpTestFrameworkStateListener> myStateListeners = ContainerUtil.createLockFreeCopyOnWriteList();

  public PhpTestFrameworkBaseSettingsManager() {
    this(null);
  }

  public PhpTestFrameworkBaseSettingsManager(@Nullable Project project) {
    myProject = project;
    myState = new State(myProject);
    if (myProject != null) {
      // Connecting with this as parent means the subscription is disposed together with this
      // component, so dispose itself has nothing to release.
      MessageBusConnection connection = myProject.getMessageBus().connect(this);
      connection.subscribe(PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener.TOPIC,
                           new PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener() {
                             @Override
                             public void resolveInterpreterConflict(@NotNull Map<String, String> oldInterpreterIdToNew) {
                               // Reads myState when the event fires, so a state swapped in by
                               // loadState is the one that gets updated.
                               for (PhpTestFrameworkSettings settings : myState.getSettings().values()) {
                                 for (PhpTestFrameworkConfiguration configuration : settings.getConfigurations()) {
                                   if (configuration instanceof PhpSdkDependentConfiguration) {
                                     String oldInterpreterId = ((PhpSdkDependentConfiguration)configuration).getInterpreterId();
                                     // With the map {"a" -> "b"}, a configuration whose
                                     // interpreter ID is "a" becomes "b"; IDs not in the map are
                                     // left alone.
                                     if (oldInterpreterIdToNew.containsKey(oldInterpreterId)) {
                                       ((PhpSdkDependentConfiguration)configuration)
                                         .setInterpreterId(oldInterpreterIdToNew.get(oldInterpreterId));
                                     }
                                   }
                                 }
                               }
                             }
                           });
    }
  }

  @Override
  public void dispose() {
  }

  @NotNull
  public Set<PhpTestFrameworkType> getFrameworks() {
    // Only registered framework types whose ID appears as a key are returned; keys with no
    // registered type are dropped, and an empty map gives an immutable empty set.
    final Set<String> tools = myState.getSettings().keySet();

    if (tools.isEmpty()) {
      return Collections.emptySet();
    }

    final Set<PhpTestFrameworkType> frameworkTypes = new HashSet<>(tools.size());

    frameworkTypes.addAll(ContainerUtil.filter(PhpTestFrameworkType.getTestFrameworkTypes(),
                                               frameworkType -> tools.contains(frameworkType.getID())));

    return frameworkTypes;
  }

  @NotNull
  public abstract List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType);

  public abstract void setConfigurations(@NotNull PhpTestFrameworkType frameworkType,
                                         @NotNull List<PhpTestFrameworkConfiguration> configurations);

  @Nullable
  protected PhpTestFrameworkConfiguration getConfigById(@NotNull PhpTestFrameworkType frameworkType, @NotNull String id) {
    final List<PhpTestFrameworkConfiguration> configurations = getConfigurations(frameworkType);

    for (PhpTestFrameworkConfiguration configuration : configurations) {
      // The ID is computed against myProject; the first matching configuration is returned, or
      // null if none matches.
      if (StringUtil.equals(configuration.getId(myProject), id)) {
        return configuration;
      }
    }
    return null;
  }

  protected void onSettingsUpdate() {
    for (PhpTestFrameworkStateListener listener : myStateListeners) {
      listener.onSettingsUpdate();
    }
  }

  public void addListener(@NotNull Disposable parentDisposable, @NotNull PhpTestFrameworkStateListener listener) {
    // ContainerUtil.add removes the listener again once parentDisposable is disposed.
    ContainerUtil.add(listener, myStateListeners, parentDisposable);
  }

  @Nullable
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull final State state) {
    // A State built by the serializer has no project, so this manager's project is attached.
    // setProject also re-sets every configuration list with that project.
    if (state.getProject() == null && myProject != null) {
      state.setProject(myProject);
    }

    myState = state;
    // Listeners run after the swap, so they observe the new state.
    onSettingsUpdate();
  }

  public static class State {
    private Map<String, PhpTestFrameworkSettings> mySettings = new ConcurrentHashMap<>();
    @Nullable private Project myProject;

    /**
     * Used when the state is instantiated without a project; the project stays null until
     * loadState fills it in.
     */
    private State() {
      this(null);
    }

    public State(@Nullable Project project) {
      myProject = project;
    }

    /**
     * Serialized as a test_tools element with one tool element per entry, keyed by a tool_name
     * attribute and holding the settings inline.
     */
    @Tag("test_tools")
    @MapAnnotation(surroundWithTag = false,
      keyAttributeName = "tool_name",
      entryTagName = "tool",
      surroundKeyWithTag = false,
      surroundValueWithTag = false)
    public Map<String, PhpTestFrameworkSettings> getSettings() {
      return mySettings;
    }

    public void setSettings(Map<String, PhpTestFrameworkSettings> settings) {
      // Fix a missing type info after deserialization from configuration files
      for (PhpTestFrameworkType type : PhpTestFrameworkType.getTestFrameworkTypes()) {
        // For each registered type, the entry whose key equals the type ID is found and that type
        // is stamped on each of its configurations. Entries whose key matches no registered type
        // keep their configurations untyped, but are still stored.
        final Map.Entry<String, PhpTestFrameworkSettings> settingsEntry = ContainerUtil.find(settings.entrySet(),
                                                                                             entry -> entry.getKey().equals(type.getID()));
        if (settingsEntry != null) {
          settingsEntry.getValue().getConfigurations().forEach(config -> config.setFrameworkType(type));
        }
      }

      mySettings = settings;
    }

    @NotNull
    public List<PhpTestFrameworkConfiguration> getConfigurationsByKey(@NotNull String key) {
      // A missing key gives an immutable empty list; otherwise the settings' own list is returned.
      final List<PhpTestFrameworkConfiguration> list =
        mySettings.containsKey(key) ? mySettings.get(key).getConfigurations() : Collections.<PhpTestFrameworkConfiguration> emptyList();
      return list;
    }

    public PhpTestFrameworkConfiguration addIfAbsent(@NotNull String key,
                                                     @Nullable Project project,
                                                     @NotNull PhpTestFrameworkConfiguration configuration,
                                                     @Nullable String interpreterId,
                                                     @Nullable VirtualFile locationContext) {
      // Creating an empty settings entry first ensures that get never returns null. A null project
      // argument falls back to the state's project.
      mySettings.putIfAbsent(key, new PhpTestFrameworkSettings());
      return mySettings.get(key).addIfAbsent(project != null ? project : myProject, configuration, interpreterId, locationContext);
    }

    public void setConfigurationsByKey(@NotNull String key, @NotNull List<PhpTestFrameworkConfiguration> configurations,
                                       @Nullable Project project) {

      // Unlike addIfAbsent, the project is passed through as given, with no fallback to the
      // state's project.
      mySettings.putIfAbsent(key, new PhpTestFrameworkSettings());
      mySettings.get(key).setConfigurations(configurations, project);
    }

    public void removeConfigurations(@NotNull String key) {
      // Drops the whole framework entry, so getFrameworks no longer reports that framework.
      mySettings.remove(key);
    }

    @Nullable
    Project getProject() {
      return myProject;
    }

    void setProject(@NotNull Project project) {
      myProject = project;
      // Each settings object gets its own configurations back, together with the new project.
      for (Map.Entry<String, PhpTestFrameworkSettings> entry : mySettings.entrySet()) {
        entry.getValue().setConfigurations(entry.getValue().getConfigurations(), project);
      }
    }
  }
}
