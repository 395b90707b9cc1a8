/*
 * Combines the application-wide and the per-project PHP interpreter lists into one view. Reads
 * concatenate the application list and then the project list, lookups try the application manager
 * before the project manager, and writes are split back by each interpreter's isProjectLevel flag.
 * For a real project, construction registers listeners and then renames project-level interpreters
 * whose name or id clashes with an application-level one, publishing the id changes and showing a
 * warning. For a null or default project only the application manager is used, and every
 * project-dependent step is skipped.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ext.CredentialsManager;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpretersManagerImpl implements PhpInterpretersManager {
  private static final Logger LOG = Logger.getInstance(PhpInterpretersManagerImpl.class);

  private final PhpApplicationInterpretersManager myApplicationManager;
  private final PhpProjectInterpretersManager myProjectManager;

  /**
   * A null project is replaced by the default project, whose service instance has no project
   * manager because the constructor treats default projects like null.
   */
  public static PhpInterpretersManagerImpl getInstance(@Nullable final Project project) {
    final Project projectToUse = project == null ? ProjectManager.getInstance().getDefaultProject() : project;
    return projectToUse.getService(PhpInterpretersManagerImpl.class);
  }

  /**
   * myProjectManager must be assigned before addListener, resolvePossibleCollisions and
   * subscribeForPluginUnloading run, since each of them checks it for null.
   */
  public PhpInterpretersManagerImpl(@Nullable final Project project) {
    myApplicationManager = PhpApplicationInterpretersManager.getInstance();

    if (project == null || project.isDefault()) {
      // Add listener only in real project
      myProjectManager = null;
    }
    else {
      myProjectManager = PhpProjectInterpretersManager.getInstance(project);
      // Registering resolvePossibleCollisions as a state listener makes later interpreter-state
      // notifications re-run the clash check, not only construction.
      addListener(project, this::resolvePossibleCollisions);
      registerInterpreterStateListeners(project);
      resolvePossibleCollisions(project);
    }
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();

    if (manager != null) {
      manager.subscribeOnSshConfigsChanged(project);
    }

    subscribeForPluginUnloading();
  }

  private void subscribeForPluginUnloading() {
    // The listeners below live as long as the project when there is one; in the application-only
    // case null is passed as the disposable.
    Disposable disposable = myProjectManager == null ? null : myProjectManager.myProject;
    CredentialsType.EP_NAME.addExtensionPointListener(new ExtensionPointListener<CredentialsType<?>>() {
      @Override
      public void extensionAdded(@NotNull CredentialsType<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        // getAllInterpretersStream is called inside each callback, so it reflects the interpreter
        // lists at the time the plugin is loaded or unloaded, not at subscription time.
        CredentialsManager.recogniseCredentialType(getAllInterpretersStream(), extension);
      }

      @Override
      public void extensionRemoved(@NotNull CredentialsType<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        CredentialsManager.forgetCredentialType(getAllInterpretersStream(), extension);
      }
    }, disposable);

    CredentialsLanguageContribution.EP_NAME.addExtensionPointListener(new ExtensionPointListener<CredentialsLanguageContribution>() {
      @Override
      public void extensionAdded(@NotNull CredentialsLanguageContribution extension, @NotNull PluginDescriptor pluginDescriptor) {
        CredentialsManager.recogniseCredentialType(getAllInterpretersStream(), extension.getType());
      }

      @Override
      public void extensionRemoved(@NotNull CredentialsLanguageContribution extension, @NotNull PluginDescriptor pluginDescriptor) {
        CredentialsManager.forgetCredentialType(getAllInterpretersStream(), extension.getType());
      }
    }, disposable);
  }

  /**
   * Application interpreters come first, then project ones, mirroring getInterpreters; the stream
   * yields each interpreter's additional SDK data rather than the interpreter itself.
   */
  private Stream<? extends SdkAdditionalData> getAllInterpretersStream() {
    Stream<PhpInterpreter> interpreterStream = myApplicationManager.getInterpreters().stream();
    if (myProjectManager != null) {
      interpreterStream = Stream.concat(interpreterStream, myProjectManager.getInterpreters().stream());
    }
    return interpreterStream.map(interpreter -> interpreter.getPhpSdkAdditionalData());
  }

  /**
   * Already-registered extensions are attached at once, and later loads or unloads add or remove
   * them; the extension point listener is tied to the project's interpreter manager service as its
   * disposable.
   */
  private void registerInterpreterStateListeners(@NotNull final Project project) {
    for (PhpInterpretersStateListener listener : PhpInterpretersStateListener.EP_NAME.getExtensions()) {
      addListener(project, listener);
    }
    PhpInterpretersStateListener.EP_NAME.addExtensionPointListener(new ExtensionPointListener<PhpInterpretersStateListener>() {
      @Override
      public void extensionAdded(@NotNull PhpInterpretersStateListener extension, @NotNull PluginDescriptor pluginDescriptor) {
        addListener(project, extension);
      }

      @Override
      public void extensionRemoved(@NotNull PhpInterpretersStateListener extension, @NotNull PluginDescriptor pluginDescriptor) {
        removeListener(project, extension);
      }
    }, PhpProjectInterpretersManager.getInstance(project));
  }

  /**
   * Renames project-level interpreters that share a name with an application-level interpreter and
   * re-ids those that share an id. Example: the application has "PHP 8" with id A and the project
   * also has "PHP 8" with id A. The project one gets a unique name built from "PHP 8 (project
   * level)" and fresh ids until none clash, and the maps record "PHP 8" to the new name and A to
   * the new id.
   */
  private void resolvePossibleCollisions(@NotNull final Project project) {
    if (myProjectManager == null) {
      return;
    }
    String selected = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName();
    List<PhpInterpreter> interpreters = getInterpreters();
    final Set<@NlsSafe String> appInterpretersNames = new HashSet<>();
    final Set<String> appInterpretersIds = new HashSet<>();
    final Set<@NlsSafe String> projectInterpretersNames = new HashSet<>();

    for (final PhpInterpreter interpreter : interpreters) {
      if (!interpreter.isProjectLevel()) {
        appInterpretersIds.add(interpreter.getId());
        appInterpretersNames.add(interpreter.getName());
      }
      else {
        projectInterpretersNames.add(interpreter.getName());
      }
    }

    // A candidate name is taken if any application or project interpreter uses it. The project set
    // grows as renames happen, so the check stays current within the loop.
    Condition<String> isOccupied = (name) -> appInterpretersNames.contains(name) || projectInterpretersNames.contains(name);
    // Holds the ids of every interpreter already visited, application ones included because they
    // come first in getInterpreters. A fresh id therefore cannot collide with an earlier entry.
    Set<String> previousProjectInterpretersIds = new HashSet<>();
    Map<String, String> oldToNewId = new HashMap<>();
    Map<@NlsSafe String, @NlsSafe String> oldToNewName = new HashMap<>();

    for (final PhpInterpreter interpreter : interpreters) {
      String oldName = interpreter.getName();

      if (interpreter.isProjectLevel() &&
          (appInterpretersNames.contains(oldName) || appInterpretersIds.contains(interpreter.getId()))) {
        // The clone keeps the original id, which setId is about to overwrite, so the id change can
        // be detected afterwards.
        PhpInterpreter oldInterpreter = interpreter.clone();

        if (appInterpretersNames.contains(oldName)) {
          interpreter.setName(PhpNameUtil.unique(oldName + " (project level)", " (", ")", isOccupied));

          // If the renamed interpreter was the project's selected one, the stored selection is
          // switched to the new name so it still resolves.
          if (StringUtil.isNotEmpty(selected) && oldName.equals(selected)) {
            PhpProjectConfigurationFacade.getInstance(project).updateSelectedInterpreterName(oldName, interpreter.getName());
          }
        }

        // getNextId is called repeatedly until the id clashes with neither an application id nor
        // any id seen earlier in this pass.
        while (appInterpretersIds.contains(interpreter.getId()) || previousProjectInterpretersIds.contains(interpreter.getId())) {
          interpreter.setId(PhpInterpreter.getNextId());
        }

        // An entry is recorded even when only the id changed; in that case the old name maps to
        // itself.
        oldToNewName.put(oldName, interpreter.getName());

        if (!StringUtil.equals(oldInterpreter.getId(), interpreter.getId())) {
          oldToNewId.put(oldInterpreter.getId(), interpreter.getId());
        }

        // Adding the new name makes it occupied for later unique() calls. A second project
        // interpreter with the same old name therefore gets a different suffix.
        projectInterpretersNames.add(interpreter.getName());  //project level interpreter shouldn't be renamed twice
      }

      // Every interpreter's final id is added, whether or not it was changed.
      previousProjectInterpretersIds.add(interpreter.getId());
    }

    // Nothing is saved, published or shown unless at least one project-level interpreter was
    // processed.
    if (!oldToNewName.isEmpty()) {
      // The interpreters were changed in place, so writing the combined list back persists the
      // renames into each level's storage.
      setInterpreters(interpreters);
      PhpInterpretersPhpInfoCacheImpl.getInstance(project).resolveConflicts(oldToNewName);

      if (!oldToNewId.isEmpty()) {
        // syncPublisher delivers the id map to subscribers synchronously on this thread before the
        // warning is shown.
        project.getMessageBus()
          .syncPublisher(PhpInterpreterConflictResolveListener.TOPIC)
          .resolveInterpreterConflict(oldToNewId);
      }

      showWarning(project, oldToNewName);
    }
  }

  /**
   * Builds the notification body as the conflict message followed by one line per rename, in the
   * form "old -> new" with both names bold. HtmlChunk.text escapes the names, so they are shown as
   * plain text.
   */
  private static void showWarning(@NotNull Project project, @NotNull Map<@NlsSafe String, @NlsSafe String> oldToNewName) {
    HtmlBuilder htmlBuilder = new HtmlBuilder();

    htmlBuilder.append(PhpBundle.message("PhpInterpreter.php.interpreter.name.conflict"));

    for (Map.Entry<@NlsSafe String, @NlsSafe String> entry : oldToNewName.entrySet()) {
      htmlBuilder.br().append(HtmlChunk.text(entry.getKey()).bold());
      htmlBuilder.append(" -> ");
      htmlBuilder.append(HtmlChunk.text(entry.getValue()).bold());
    }
    NotificationGroup notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("PHP Interpreters");

    notificationGroup.createNotification(PhpBundle.message("PhpInterpreter.php.interpreter.name.conflict.title"), htmlBuilder.toString(),
                                         NotificationType.WARNING)
      .notify(project);
  }

  @NotNull
  @Override
  public List<PhpInterpreter> getInterpreters() {
    // The returned list is a fresh ArrayList, but its elements are the managers' own interpreter
    // objects, so changing one affects stored state.
    final List<PhpInterpreter> result = new ArrayList<>(myApplicationManager.getInterpreters());

    if (myProjectManager != null) {
      result.addAll(myProjectManager.getInterpreters());
    }
    return result;
  }

  @Override
  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    // Without a project, every interpreter goes to application storage, including those flagged as
    // project level.
    if (myProjectManager == null) {
      myApplicationManager.setInterpreters(interpreters);
      return;
    }
    final List<PhpInterpreter> applicationLevel = new ArrayList<>();
    final List<PhpInterpreter> projectLevel = new ArrayList<>();

    for (final PhpInterpreter interpreter : interpreters) {
      if (interpreter.isProjectLevel()) {
        projectLevel.add(interpreter);
      }
      else {
        applicationLevel.add(interpreter);
      }
    }
    // Both levels are replaced before onInterpretersUpdate fires, so the update is triggered once
    // and sees the full new state.
    myProjectManager.setInterpreters(projectLevel);
    myApplicationManager.setInterpreters(applicationLevel);
    myProjectManager.onInterpretersUpdate(myProjectManager.getProject());
  }

  @Override
  public void addInterpreter(@NotNull PhpInterpreter interpreter) {
    // A project-level interpreter is ignored when no project manager exists.
    if (interpreter.isProjectLevel()) {
      if (myProjectManager != null) {
        myProjectManager.addInterpreter(interpreter);
      }
    }
    else {
      myApplicationManager.addInterpreter(interpreter);
    }
  }

  @Nullable
  @Override
  public PhpInterpreter findInterpreter(@Nullable String interpreterName) {
    // The application level wins on a shared name; the id-based finders below use the same order.
    PhpInterpreter interpreter = myApplicationManager.findInterpreter(interpreterName);
    if (interpreter == null && myProjectManager != null) {
      interpreter = myProjectManager.findInterpreter(interpreterName);
    }
    return interpreter;
  }

  @Nullable
  @Override
  public PhpInterpreter findInterpreterById(@Nullable String interpreterId) {
    PhpInterpreter interpreter = myApplicationManager.findInterpreterById(interpreterId);
    if (interpreter == null && myProjectManager != null) {
      interpreter = myProjectManager.findInterpreterById(interpreterId);
    }
    return interpreter;
  }

  @Nullable
  @Override
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId) {
    PhpSdkAdditionalData data = myApplicationManager.findInterpreterDataById(interpreterId);
    if (data == null && myProjectManager != null) {
      data = myProjectManager.findInterpreterDataById(interpreterId);
    }
    return data;
  }

  @Nullable
  @Override
  public @NlsSafe String findInterpreterId(@Nullable String interpreterName) {
    String interpreterId = myApplicationManager.findInterpreterId(interpreterName);
    if (interpreterId == null && myProjectManager != null) {
      interpreterId = myProjectManager.findInterpreterId(interpreterName);
    }
    return interpreterId;
  }

  @Nullable
  @Override
  public @NlsSafe String findInterpreterName(@Nullable String interpreterId) {
    String interpreterName = myApplicationManager.findInterpreterName(interpreterId);
    if (interpreterName == null && myProjectManager != null) {
      interpreterName = myProjectManager.findInterpreterName(interpreterId);
    }
    return interpreterName;
  }

  @Override
  public void addListener(@NotNull final Project project, @NotNull PhpInterpretersStateListener listener) {
    myApplicationManager.addListener(project, listener);

    if (myProjectManager != null) {
      myProjectManager.addListener(project, listener);
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Added PHP interpreter listener: " + listener.getClass().getSimpleName());
    }
  }

  @Override
  public void removeListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener) {
    myApplicationManager.removeListener(project, listener);

    if (myProjectManager != null) {
      myProjectManager.removeListener(project, listener);
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("Removed PHP interpreter listener: " + listener.getClass().getSimpleName());
    }
  }

  /**
   * True only when the project manager itself holds the id, regardless of whether an application
   * interpreter also has it.
   */
  public boolean isProjectLevel(@Nullable String interpreterId) {
    return myProjectManager != null && myProjectManager.findInterpreterById(interpreterId) != null;
  }

  /**
   * Appends " (n)" starting at 1 until the name is free. For example, with "PHP" and "PHP (1)"
   * taken, "PHP" becomes "PHP (2)".
   */
  public @NotNull String getUniqueName(@NotNull final String newName) {
    final Set<@NlsSafe String> interpreterNames = new HashSet<>();

    for (PhpInterpreter interpreter : getInterpreters()) {
      interpreterNames.add(interpreter.getName());
    }

    if (!interpreterNames.contains(newName)) {
      return newName;
    }
    @NlsSafe String name = newName;
    int counter = 1;

    while (interpreterNames.contains(name)) {
      name = newName + " (" + (counter++) + ")";
    }
    return name;
  }

  /**
   * Application-level storage that reads the deprecated php.xml and writes php-tools.xml, with
   * roaming disabled. getProject returns null, marking this manager as not tied to any project.
   */
  @State(
    name = "PhpInterpreters",
    storages = {
      @Storage(value = "php.xml", roamingType = RoamingType.DISABLED, deprecated = true),
      @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)
    }
  )
  public static class PhpApplicationInterpretersManager extends PhpInterpretersBaseManager {
    public static PhpApplicationInterpretersManager getInstance() {
      return ApplicationManager.getApplication().getService(PhpApplicationInterpretersManager.class);
    }

    @Nullable
    @Override
    protected Project getProject() {
      return null;
    }
  }

  /**
   * Project-level interpreters are stored in the project's php.xml under the same state name that
   * the application manager uses.
   */
  @State(name = "PhpInterpreters", storages = {@Storage("php.xml")})
  public static class PhpProjectInterpretersManager extends PhpInterpretersBaseManager {
    @NotNull
    private final Project myProject;

    public PhpProjectInterpretersManager(@NotNull final Project project) {
      super();
      myProject = project;
    }

    public static PhpProjectInterpretersManager getInstance(@NotNull final Project project) {
      return project.getService(PhpProjectInterpretersManager.class);
    }

    @NotNull
    @Override
    protected Project getProject() {
      return myProject;
    }
  }

  /**
   * Message bus topic used by resolvePossibleCollisions to announce interpreter ids changed during
   * clash resolution. The map holds only ids that actually changed, keyed by old id.
   */
  public interface PhpInterpreterConflictResolveListener {
    Topic<PhpInterpreterConflictResolveListener> TOPIC = Topic.create("resolveInterpreterConflict", PhpInterpreterConflictResolveListener.class);

    void resolveInterpreterConflict(@NotNull Map<String, String> oldToNewId);
  }
}
