/*
 * Holds the settings for one local PHP test framework configuration: framework type, executable
 * path, an optional configuration file path and whether that file is used. These settings are
 * persisted as attributes of a local_configuration element. Callers set values through plain
 * setters, while XML persistence goes through the serialized getters and setters, which pass paths
 * through PhpConfigurationUtil. Whether identity and display name are derived from the executable
 * path depends on the registry flag php.multiple.testframework.configs.per.interpreter. Equality
 * and hashing use only the persisted flag and the two persisted paths.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.io.File;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("local_configuration")
public class PhpTestFrameworkConfigurationIml implements PhpTestFrameworkConfiguration {
  @Nls
  private static final String LOCAL = PhpBundle.message("local");
  @Nls
  public static final String MAIN = PhpBundle.message("php.project.configurable.composer.main");

  /**
   * Stays null after the no-argument constructor until setFrameworkType is called, and isAvailable
   * reports exactly that; the getter is marked transient, so this class does not write it to XML.
   */
  private PhpTestFrameworkType myFrameworkType;
  private boolean myUseConfigurationFile = false;
  @Nullable
  private String myExecutablePath;
  /**
   * Tracks the executable path as currently entered, which can run ahead of myExecutablePath; it
   * feeds only the presentable name.
   */
  @Nullable
  private String myImmediateExecutablePath;
  @Nullable
  private String myConfigurationFilePath;

  @Override
  public boolean isAvailable() {
    return myFrameworkType != null;
  }

  public PhpTestFrameworkConfigurationIml() {
  }

  public PhpTestFrameworkConfigurationIml(@NotNull PhpTestFrameworkType frameworkType) {
    myFrameworkType = frameworkType;
  }

  @NotNull
  @Override
  @Nls
  public String getId(@Nullable Project project) {
    // With the flag off, every local configuration shares the same id, which fits the factory
    // treating local configurations as single-instance.
    return Registry.is("php.multiple.testframework.configs.per.interpreter") ? resolveId(project, LOCAL, getExecutablePath()) : LOCAL;
  }

  @NotNull
  @Override
  @Nls
  public String getPresentableName(@Nullable Project project) {
    // Shows a label derived from the immediate path rather than the committed one, so the name
    // follows the path as it is being entered.
    return Registry.is("php.multiple.testframework.configs.per.interpreter") ?
           getBaseDirRelativePath(project, getImmediateExecutablePath()) : getId(project);
  }

  @Override
  @NotNull
  public String getDescription(@Nullable Project project) {
    return getTestFrameworkDescription(project);
  }

  @NotNull
  @NlsSafe
  public static String getTestFrameworkDescription(@Nullable Project project) {
    if (project != null) {
      String interpreterName = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName();
      // Interpreter info can be missing either because no interpreter is named or because the
      // cache has nothing for it; both cases fall back to the version-less message.
      PhpInfo phpInfo = interpreterName != null ? PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName) : null;
      if (phpInfo != null) {
        return PhpBundle.message("php.testframework.local.interpreter.version", phpInfo.getVersion());
      }
    }
    return PhpBundle.message("php.testframework.local.interpreter");
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  @Transient
  public boolean isProjectLevel() {
    return true;
  }

  @Override
  @Transient
  @NotNull
  public PhpTestFrameworkType getFrameworkType() {
    return myFrameworkType;
  }

  @Override
  public void setFrameworkType(@NotNull PhpTestFrameworkType type) {
    myFrameworkType = type;
  }

  @Override
  @Transient
  @Nullable
  public String getExecutablePath() {
    return myExecutablePath;
  }

  @Override
  public void setExecutablePath(@Nullable String executable) {
    // Setting the committed path also resets the immediate path, so the two never stay apart after
    // a commit.
    myExecutablePath = executable;
    myImmediateExecutablePath = executable;
  }

  @Override
  public void setImmediateExecutablePath(@Nullable String executable) {
    myImmediateExecutablePath = executable;
  }

  @Override
  @Transient
  @Nullable
  public String getImmediateExecutablePath() {
    return myImmediateExecutablePath;
  }

  @Attribute("executable_path")
  @Nullable
  public String getSerializedExecutablePath() {
    return serialize(myExecutablePath);
  }

  public void setSerializedExecutablePath(@Nullable String path) {
    myExecutablePath = deserialize(path);
    // Loading from XML keeps the immediate path in step with the restored value, just as
    // setExecutablePath does.
    myImmediateExecutablePath = myExecutablePath;
  }

  @Override
  @Attribute("use_configuration_file")
  public boolean isUseConfigurationFile() {
    return myUseConfigurationFile;
  }

  @Override
  public void setUseConfigurationFile(boolean useConfigurationFile) {
    myUseConfigurationFile = useConfigurationFile;
  }

  @Override
  @Transient
  @Nullable
  public String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  @Override
  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    // Empty strings become null here, but the serialized setter below does not normalize this way,
    // so the stored value can differ depending on which setter was used.
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("configuration_file_path")
  @Nullable
  public String getSerializedConfigurationFilePath() {
    return serialize(myConfigurationFilePath);
  }

  public void setSerializedConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = deserialize(configurationFilePath);
  }

  protected String serialize(@Nullable String path) {
    return PhpConfigurationUtil.serializePath(path);
  }

  protected String deserialize(@Nullable String path) {
    return PhpConfigurationUtil.deserializePath(path);
  }

  /**
   * Maps an executable to a short label: MAIN for an empty path or for the project's main composer
   * config, otherwise the composer file's folder relative to the project dir. For example, a
   * composer config at /p/sub/composer.json with project dir /p gives "sub". Any lookup that fails
   * returns the executable path unchanged.
   */
  @NotNull
  @NlsSafe
  public static String getBaseDirRelativePath(@Nullable Project project, @Nullable String executablePath) {
    if (StringUtil.isEmpty(executablePath)) {
      return MAIN;
    }
    else if (project == null) {
      return executablePath;
    }

    // The path is made system independent before the lookup, so backslash-separated paths resolve
    // the same way.
    String composerConfigPath = ComposerConfigManager.getInstance(project).getConfigPath(FileUtilRt.toSystemIndependentName(executablePath));
    if (StringUtil.isEmpty(composerConfigPath)) {
      return executablePath;
    }

    VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
    if (mainConfig == null) {
      return executablePath;
    }
    else if (mainConfig.getPath().equals(composerConfigPath)) {
      return MAIN;
    }

    VirtualFile composerFile = ComposerUtils.refreshAndFindFileByPath(composerConfigPath);
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (composerFile != null && projectDir != null) {
      String relativePath = VfsUtilCore.getRelativePath(composerFile.getParent(), projectDir);
      if (relativePath == null) {
        return executablePath;
      }

      return FileUtilRt.toSystemDependentName(relativePath);
    }

    return executablePath;
  }

  /**
   * Builds an id from the prefix plus the executable path, made relative to the project dir when
   * possible. For example, with project dir /p and executable /p/vendor/bin/phpunit, the id is the
   * prefix, then the separator, then vendor/bin/phpunit. Otherwise it is the prefix plus the raw
   * path, including the text "null" when the path is null.
   */
  @NotNull
  @NlsSafe
  public static String resolveId(@Nullable Project project, @NotNull String prefix, @Nullable String executablePath) {
    String absoluteId = prefix + executablePath;
    if (project == null || executablePath == null) {
      return absoluteId;
    }

    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return absoluteId;
    }

    VirtualFile executableFile = LocalFileSystem.getInstance().findFileByPath(executablePath);
    if (executableFile == null) {
      return absoluteId;
    }
    String relativePath = VfsUtilCore.getRelativePath(executableFile, projectDir);
    // A file outside the project dir gives a null relative path, so the absolute path is used
    // after the prefix.
    return prefix + (relativePath != null ? File.separatorChar + relativePath : executablePath);
  }

  @Nullable
  @Override
  public PhpTestFrameworkConfiguration copyWithSettingsSource(@Nullable Project project) {
    return null;
  }

  @NotNull
  @Override
  public PhpTestFrameworkConfiguration copy() {
    // The no-argument constructor leaves every field unset, so the result depends entirely on
    // copyTo filling it in.
    PhpTestFrameworkConfigurationIml configuration = new PhpTestFrameworkConfigurationIml();
    copyTo(configuration);
    return configuration;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    PhpTestFrameworkConfigurationIml configuration = (PhpTestFrameworkConfigurationIml)o;

    // The framework type and the immediate path are not compared, so two configurations that
    // differ only in those fields are equal.
    if (myUseConfigurationFile != configuration.myUseConfigurationFile)
      return false;
    if (myExecutablePath != null ? !myExecutablePath.equals(configuration.myExecutablePath) : configuration.myExecutablePath != null)
      return false;
    if (myConfigurationFilePath != null
        ? !myConfigurationFilePath.equals(configuration.myConfigurationFilePath)
        : configuration.myConfigurationFilePath != null)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping the two consistent; for example,
    // a configuration using its file with both paths null hashes to 31*31 = 961.
    int result = (myUseConfigurationFile ? 1 : 0);
    result = 31 * result + (myExecutablePath != null ? myExecutablePath.hashCode() : 0);
    result = 31 * result + (myConfigurationFilePath != null ? myConfigurationFilePath.hashCode() : 0);
    return result;
  }
}
