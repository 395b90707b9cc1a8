/*
 * Holds a test framework configuration tied to a PHP interpreter by its id, persisted under the
 * configuration_by_sdk tag with the id stored as the interpreter_id attribute. The id drives every
 * lookup through the interpreters manager for naming, description and project-level status, and
 * getId builds a key from a fixed prefix plus the id. copyWithSettingsSource clones the referenced
 * interpreter into a new project-level interpreter, carries over its cached PHP info, registers
 * it, and returns a copy of this configuration that points at the clone. Executable paths are
 * stored exactly as given, and getLocalExecutablePath maps a remote path to a local one through
 * the interpreter's path mappings.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("configuration_by_sdk")
public class PhpTestFrameworkBySdkConfiguration extends PhpTestFrameworkConfigurationIml implements PhpSdkDependentConfiguration {
  /**
   * Prefix for every id built in getId, so interpreter id abc gives interpreter-abc when the
   * registry flag is off.
   */
  @NlsSafe public static final String ID_PREFIX = "interpreter-";
  /**
   * Id of the interpreter this configuration runs under; it is the key for every interpreter
   * lookup in this class and stays null until setInterpreterId is called.
   */
  private String myInterpreterId;

  public PhpTestFrameworkBySdkConfiguration() {
  }

  @Override
  @Attribute("interpreter_id")
  @Nullable
  @NlsSafe
  public String getInterpreterId() {
    return myInterpreterId;
  }

  @Override
  public void setInterpreterId(@NotNull String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @Override
  @Transient
  public boolean isProjectLevel() {
    // Looks the id up through the manager obtained with a null project; any id that this manager
    // cannot resolve makes the configuration count as project level.
    return PhpInterpretersManagerImpl.getInstance(null).findInterpreterById(getInterpreterId()) == null;
  }

  @Override
  public @Nullable PhpTestFrameworkConfiguration copyWithSettingsSource(@Nullable Project project) {
    PhpInterpretersManagerImpl phpInterpretersManager = PhpInterpretersManagerImpl.getInstance(project);
    PhpInterpreter interpreter = phpInterpretersManager.findInterpreterById(getInterpreterId());
    // An id that no longer resolves returns null before anything is cloned or registered.
    if (interpreter == null) {
      return null;
    }
    PhpInterpreter projectLevelInterpreter = interpreter.clone();
    // The clone needs its own id and name before it is registered beside the original;
    // getUniqueName keeps the suffixed name from clashing with an earlier project-level copy.
    projectLevelInterpreter.setId(PhpInterpreter.getNextId());
    projectLevelInterpreter.setIsProjectLevel(true);
    projectLevelInterpreter.setName(phpInterpretersManager.getUniqueName(interpreter.getName() + " (project level)"));
    // PHP info is cached by interpreter name, so the original's entry is stored again under the
    // clone's new name; if nothing is cached, nothing is copied.
    PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    if (phpInfo != null) {
      PhpInterpretersPhpInfoCacheImpl.getInstance(project).setPhpInfo(projectLevelInterpreter.getName(), phpInfo);
    }
    phpInterpretersManager.addInterpreter(projectLevelInterpreter);

    // The copy keeps every other setting and only swaps in the clone's id, so this instance still
    // points at the original interpreter.
    PhpTestFrameworkBySdkConfiguration copy = this.copy();
    copy.setInterpreterId(projectLevelInterpreter.getId());
    return copy;
  }

  @Override
  public @NotNull @Nls String getPresentableName(@Nullable Project project) {
    String interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(getInterpreterId());
    // With the multiple-configs registry flag on, the name becomes the executable path mapped to
    // local and made relative to the project base dir instead of the interpreter name.
    if (interpreter != null && Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      String exePath = getLocalExecutablePath(getImmediateExecutablePath(), getInterpreterId(), project);
      return getBaseDirRelativePath(project, exePath);
    }
    return interpreter == null ? PhpBundle.message("undefined.interpreter") : interpreter;
  }

  @Override
  public @NotNull String getDescription(@Nullable Project project) {
    return getTestFrameworkDescription(project, getInterpreterId());
  }

  /**
   * Shared by getDescription and callable with any id; an id that resolves to no name gives the
   * undefined-interpreter message.
   */
  public static @NotNull @Nls String getTestFrameworkDescription(@Nullable Project project, @Nullable String interpreterId) {
    String interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(interpreterId);
    return interpreter == null ? PhpBundle.message("php.test.framework.undefined.interpreter")
                               : PhpBundle.message("php.testframework.remote.interpreter", interpreter);
  }

  @Override
  public @NotNull @Nls String getId(@Nullable Project project) {
    // Under the flag the executable path is appended with no separator, so two configurations on
    // one interpreter with different executables get distinct ids, e.g.
    // interpreter-abc/vendor/bin/phpunit.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      return ID_PREFIX + getInterpreterId() + getExecutablePath();
    }
    return ID_PREFIX + getInterpreterId();
  }

  @Override
  public boolean isLocal() {
    return false;
  }

  @Override
  public @NotNull PhpTestFrameworkBySdkConfiguration copy() {
    PhpTestFrameworkBySdkConfiguration newConfiguration = new PhpTestFrameworkBySdkConfiguration();
    // The id is copied directly, and copyTo brings over the settings held by the base class.
    newConfiguration.myInterpreterId = this.myInterpreterId;
    copyTo(newConfiguration);
    return newConfiguration;
  }

  /**
   * Together with deserialize this leaves the stored executable path untouched in both directions,
   * so the saved value is never mapped to a local path.
   */
  @Override
  protected String serialize(@Nullable String remotePath) {
    //noinspection UnnecessaryLocalVariable
    String result = remotePath; // return remote path for remote interpreters
    return result;
  }

  @Override
  protected String deserialize(@Nullable String originalExecutablePath) {
    //noinspection UnnecessaryLocalVariable
    String result = originalExecutablePath; // return remote path for remote interpreters
    return result;
  }

  /**
   * Maps a remote executable path to a local one, using interpreterHash as the interpreter id; it
   * returns the input unchanged when any argument is null, the remote interpreter manager is
   * absent, or the interpreter data is not remote.
   */
  public static String getLocalExecutablePath(@Nullable String remoteExePath,
                                              @Nullable String interpreterHash,
                                              @Nullable Project project) {
    PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    if (interpreterHash != null && remoteExePath != null && project != null && remoteInterpreterManager != null) {
      PhpSdkAdditionalData data = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterHash);
      if (!(data instanceof RemoteSdkAdditionalData)) {
        return remoteExePath;
      }
      // The remote manager builds the mappings for this project and interpreter data, and
      // convertToLocal applies them to the remote path.
      PathMappingSettings mappingSettings = remoteInterpreterManager.createPathMappings(project, data);
      //noinspection UnnecessaryLocalVariable
      String s = mappingSettings.convertToLocal(remoteExePath);
      return s;
    }
    return remoteExePath;
  }
}
