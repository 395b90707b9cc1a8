/*
 * Combines two persisted PhpInfo caches for PHP interpreters: one shared by the application and
 * one per real project. The application cache handles interpreters that are not project-level, and
 * the project cache handles project-level ones. For a null or default project there is no project
 * cache, so every call goes to the application cache alone. Reads try the application cache first
 * and fall back to the project cache. Writes are sent to the cache that matches the interpreter's
 * level.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class PhpInterpretersPhpInfoCacheImpl implements PhpInterpretersPhpInfoCache {
  /**
   * Kept only to look up interpreters by name in setPhpInfo; it may be null when the service
   * belongs to the default project.
   */
  @Nullable private final Project myProject;
  private final PhpApplicationInterpretersPhpInfoCache myApplicationManager;
  /**
   * Null for a null or default project; every method checks this before using it, except
   * resolveConflicts.
   */
  @Nullable private final PhpProjectInterpretersPhpInfoCache myProjectManager;

  public static PhpInterpretersPhpInfoCacheImpl getInstance(@Nullable Project project) {
    // A null project is replaced by the default project, so callers without a project get a
    // service whose project cache is null.
    project = project != null ? project : ProjectManager.getInstance().getDefaultProject();
    return project.getService(PhpInterpretersPhpInfoCacheImpl.class);
  }

  public PhpInterpretersPhpInfoCacheImpl(@Nullable Project project) {
    myProject = project;
    myApplicationManager = PhpApplicationInterpretersPhpInfoCache.getInstance();
    // Default projects get no project-level cache, so their data is stored only at application
    // level.
    if (project != null && !project.isDefault()) {
      myProjectManager = PhpProjectInterpretersPhpInfoCache.getInstance(project);
    }
    else {
      myProjectManager = null;
    }
  }

  /**
   * Moves cached info from each old interpreter name to its new name inside the project cache. Old
   * names with nothing cached are skipped, and the application cache is not touched.
   */
  public void resolveConflicts(@NotNull Map<String, String> oldProjectInterpretersNameToNew) {
    for (Map.Entry<String, String> entry : oldProjectInterpretersNameToNew.entrySet()) {
      String oldName = entry.getKey();
      PhpInfo phpInfo = myProjectManager.getPhpInfo(oldName);
      if (phpInfo != null) {
        myProjectManager.removePhpInfo(oldName);
        myProjectManager.setPhpInfo(entry.getValue(), phpInfo);
      }
    }
  }

  @NotNull
  @Override
  public Map<String, PhpInfo> getPhpInfoCache() {
    if (myProjectManager == null) {
      return myApplicationManager.getPhpInfoCache();
    }

    // A fresh map is built so callers never write into either backing cache. Project entries are
    // added second, so they replace application entries with the same name: if both caches hold
    // "php8", the project's value is returned.
    HashMap<String, PhpInfo> result = new HashMap<>();
    result.putAll(myApplicationManager.getPhpInfoCache());
    result.putAll(myProjectManager.getPhpInfoCache());
    return result;
  }

  @Override
  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    if (myProjectManager != null) {
      // An unknown name, or an interpreter that is not project-level, falls through to the
      // application cache below.
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(interpreterName);
      if (interpreter != null && interpreter.isProjectLevel()) {
        myProjectManager.setPhpInfo(interpreterName, phpInfo);
        return;
      }
    }
    myApplicationManager.setPhpInfo(interpreterName, phpInfo);
  }

  @Nullable
  @Override
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    // This is the reverse of getPhpInfoCache: here the application entry wins when both caches
    // hold the same name.
    PhpInfo phpInfo = myApplicationManager.getPhpInfo(interpreterName);
    if (phpInfo == null && myProjectManager != null) {
      phpInfo = myProjectManager.getPhpInfo(interpreterName);
    }
    return phpInfo;
  }

  @Nullable
  @Override
  public PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {
    // A null result from the application cache means no info there for this name, so the project
    // cache is asked next.
    PhpInfo phpInfo = myApplicationManager.updateAnGet(project, interpreterName, parentComponent);
    if (phpInfo == null && myProjectManager != null) {
      phpInfo = myProjectManager.updateAnGet(project, interpreterName, parentComponent);
    }
    return phpInfo;
  }

  @Nullable
  @Override
  public Pair<PhpInfo, PhpNonPersistedInfo> updateAnGetWholeInfo(@NotNull Project project,
                                                                 @Nullable String interpreterName,
                                                                 @Nullable JComponent parentComponent) {
    Pair<PhpInfo, PhpNonPersistedInfo> phpInfo =
      myApplicationManager.updateAnGetWholeInfo(project, interpreterName, parentComponent);
    if (phpInfo == null && myProjectManager != null) {
      phpInfo = myProjectManager.updateAnGetWholeInfo(project, interpreterName, parentComponent);
    }
    return phpInfo;
  }

  @Override
  public void clear() {
    myApplicationManager.clear();
    if (myProjectManager != null) {
      myProjectManager.clear();
    }
  }

  /**
   * The application state is written to php-tools.xml, and php.xml is still listed as a deprecated
   * storage. Roaming is disabled for both, so the cached data stays on the local machine.
   */
  @State(name = "PhpInterpretersPhpInfoCache", storages = {
    @Storage(value = "php.xml", roamingType = RoamingType.DISABLED, deprecated = true),
    @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)
  })
  public static class PhpApplicationInterpretersPhpInfoCache extends PhpInterpretersPhpInfoCacheBase {

    public static PhpApplicationInterpretersPhpInfoCache getInstance() {
      return ApplicationManager.getApplication().getService(PhpApplicationInterpretersPhpInfoCache.class);
    }

    @Override
    protected boolean canUpdateInfo(@NotNull PhpInterpreter interpreter) {
      // Returns true only for interpreters that are not project-level, which is the mirror of the
      // project cache's check.
      return !interpreter.isProjectLevel();
    }
  }

  /**
   * The project-level state is kept in the project's php.xml under the same state name that the
   * application cache uses.
   */
  @State(name = "PhpInterpretersPhpInfoCache", storages = @Storage("php.xml"))
  public static class PhpProjectInterpretersPhpInfoCache extends PhpInterpretersPhpInfoCacheBase {
    public static PhpProjectInterpretersPhpInfoCache getInstance(@NotNull Project project) {
      return project.getService(PhpProjectInterpretersPhpInfoCache.class);
    }

    @Override
    protected boolean canUpdateInfo(@NotNull PhpInterpreter interpreter) {
      return interpreter.isProjectLevel();
    }
  }
}
