/*
 * Holds the PHPUnit settings for one local, project-level test-framework configuration: how
 * PHPUnit is loaded (a custom loader or a phar), the configuration and bootstrap files, and a
 * ParaTest path. Most paths have two accessor pairs: a plain pair marked @Transient, which XML
 * serialization skips, and a "serialized" pair bound to an XML attribute, which passes values
 * through PhpConfigurationUtil path conversion. myImmediateExecutablePath mirrors whichever stored
 * path matches the current load method. The load-method setter and each loader and phar setter
 * keep it in sync, and it feeds the presentable name when the per-interpreter registry flag is on.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationIml;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitSettings implements PhpTestFrameworkConfiguration {
  @Nls
  public static final String LOCAL = PhpBundle.message("local");
  @Nls
  public static final String MAIN = PhpBundle.message("php.project.configurable.composer.main");
  private PhpTestFrameworkType myFrameworkType = PhpUnitFrameworkType.getInstance();

  public enum LoadMethod {
    CUSTOM_LOADER,
    PHPUNIT_PHAR,
  }

  private boolean myUseConfigurationFile = false;
  private @NotNull LoadMethod myLoadMethod = LoadMethod.CUSTOM_LOADER;
  private @Nullable String myCustomLoaderPath;
  private @Nullable String myPhpUnitPharPath;
  private @Nullable String myConfigurationFilePath;
  private boolean myUseBootstrapFile = false;
  private @Nullable String myBootstrapFilePath;
  private @Nullable String myParaTestPath;

  /**
   * Holds the path of the active load method. setLoadMethod and the loader and phar path setters
   * refresh it. getPresentableName reads it instead of calling getExecutablePath. equals ignores
   * it.
   */
  private @Nullable String myImmediateExecutablePath;

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  @NotNull
  @Nls
  public String getId(@Nullable Project project) {
    // With the registry flag on, the id comes from resolveId, given LOCAL and the active
    // executable path. Otherwise every instance returns the same LOCAL id.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      return PhpTestFrameworkConfigurationIml.resolveId(project, LOCAL, getExecutablePath());
    }
    return LOCAL;
  }

  @Override
  @NotNull
  @Nls
  public String getPresentableName(@Nullable Project project) {
    // Reads the cached immediate path rather than switching on the load method again. With the
    // flag off, the name is the id, which is LOCAL.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      return PhpTestFrameworkConfigurationIml.getBaseDirRelativePath(project, getImmediateExecutablePath());
    }
    return getId(project);
  }

  @Override
  public @NotNull String getDescription(@Nullable Project project) {
    return PhpTestFrameworkConfigurationIml.getTestFrameworkDescription(project);
  }

  @Override
  @Transient
  public @NotNull PhpTestFrameworkType getFrameworkType() {
    return myFrameworkType;
  }

  @Override
  public void setFrameworkType(@NotNull PhpTestFrameworkType type) {
    this.myFrameworkType = type;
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
  public @Nullable String getExecutablePath() {
    // The switch covers both enum values. It returns null when the path for the active method was
    // never set.
    return switch (myLoadMethod) {
      case CUSTOM_LOADER -> getCustomLoaderPath();
      case PHPUNIT_PHAR -> getPhpUnitPharPath();
    };
  }

  @Override
  public void setExecutablePath(@Nullable String executable) {
    // Only the active method's stored path is replaced; the other one stays as it was. Because
    // that setter already updates the immediate path, the assignment below repeats it and also
    // covers the null executable case.
    if (myLoadMethod == LoadMethod.PHPUNIT_PHAR) {
      setPhpUnitPharPath(executable);
    }
    else if (myLoadMethod == LoadMethod.CUSTOM_LOADER) {
      setCustomLoaderPath(executable);
    }
    myImmediateExecutablePath = executable;
  }

  @Override
  public void setImmediateExecutablePath(@Nullable String executable) {
    myImmediateExecutablePath = executable;
  }

  @Override
  @Transient
  public @Nullable String getImmediateExecutablePath() {
    return myImmediateExecutablePath;
  }

  @NotNull
  @Attribute("load_method")
  public LoadMethod getLoadMethod() {
    return myLoadMethod;
  }

  /**
   * Reselects the immediate path from the stored ones. For example, with loader "b" and phar "a",
   * switching to PHPUNIT_PHAR makes the immediate path "a". This is why deserialization gives a
   * consistent result whatever order the load_method and path attributes arrive in.
   */
  public void setLoadMethod(@NotNull LoadMethod loadMethod) {
    myLoadMethod = loadMethod;
    if (myLoadMethod == LoadMethod.CUSTOM_LOADER) {
      myImmediateExecutablePath = myCustomLoaderPath;
    }
    else {
      myImmediateExecutablePath = myPhpUnitPharPath;
    }
  }

  @Transient
  public @Nullable @NlsSafe String getCustomLoaderPath() {
    return myCustomLoaderPath;
  }

  /**
   * Unlike the configuration, bootstrap and ParaTest setters, this one does not nullize, so an
   * empty string is kept as is.
   */
  public void setCustomLoaderPath(@Nullable String path) {
    myCustomLoaderPath = path;
    if (myLoadMethod == LoadMethod.CUSTOM_LOADER) {
      myImmediateExecutablePath = myCustomLoaderPath;
    }
  }

  @Attribute("custom_loader_path")
  public @Nullable @NlsSafe String getSerializedCustomLoaderPath() {
    return serialize(myCustomLoaderPath);
  }

  /**
   * Takes the attribute value back through deserialize. If CUSTOM_LOADER is active, the immediate
   * path also changes. Under PHPUNIT_PHAR only the stored loader path changes.
   */
  public void setSerializedCustomLoaderPath(@Nullable String path) {
    myCustomLoaderPath = deserialize(path);
    if (myLoadMethod == LoadMethod.CUSTOM_LOADER) {
      myImmediateExecutablePath = myCustomLoaderPath;
    }
  }

  @Transient
  public @Nullable @NlsSafe String getPhpUnitPharPath() {
    return myPhpUnitPharPath;
  }

  public void setPhpUnitPharPath(@Nullable String pharArchivePath) {
    myPhpUnitPharPath = pharArchivePath;
    if (myLoadMethod == LoadMethod.PHPUNIT_PHAR) {
      myImmediateExecutablePath = myPhpUnitPharPath;
    }
  }

  @Attribute("phpunit_phar_path")
  public @Nullable @NlsSafe String getSerializedPhpUnitPharPath() {
    return serialize(myPhpUnitPharPath);
  }

  /**
   * Mirrors setSerializedCustomLoaderPath for the phar path. The immediate path changes only while
   * PHPUNIT_PHAR is active.
   */
  public void setSerializedPhpUnitPharPath(@Nullable String path) {
    myPhpUnitPharPath = deserialize(path);
    if (myLoadMethod == LoadMethod.PHPUNIT_PHAR) {
      myImmediateExecutablePath = myPhpUnitPharPath;
    }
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
  public @Nullable @NlsSafe String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  @Override
  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    // StringUtil.nullize turns "" into null, so an empty field and an unset one compare equal in
    // equals.
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("configuration_file_path")
  public @Nullable @NlsSafe String getSerializedConfigurationFilePath() {
    return serialize(myConfigurationFilePath);
  }

  public void setSerializedConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = deserialize(configurationFilePath);
  }

  @Attribute("use_bootstrap_file")
  public boolean isUseBootstrapFile() {
    return myUseBootstrapFile;
  }

  public void setUseBootstrapFile(boolean useBootstrapFile) {
    myUseBootstrapFile = useBootstrapFile;
  }

  @Transient
  public @Nullable @NlsSafe String getBootstrapFilePath() {
    return myBootstrapFilePath;
  }

  public void setBootstrapFilePath(@Nullable String bootstrapFilePath) {
    myBootstrapFilePath = StringUtil.nullize(bootstrapFilePath);
  }

  @Attribute("bootstrap_file_path")
  public @Nullable String getSerializedBootstrapFilePath() {
    return serialize(myBootstrapFilePath);
  }

  public void setSerializedBootstrapFilePath(@Nullable String bootstrapFilePath) {
    myBootstrapFilePath = deserialize(bootstrapFilePath);
  }

  @Attribute("paratest_path")
  public @Nullable String getSerializedParaTestPath() {
    return serialize(myParaTestPath);
  }

  public void setSerializedParaTestPath(@Nullable String paraTestPath) {
    myParaTestPath = deserialize(paraTestPath);
  }

  @Transient
  public @Nullable String getParaTestPath() {
    return myParaTestPath;
  }

  public void setParaTestPath(@Nullable String paraTestPath) {
    myParaTestPath = StringUtil.nullize(paraTestPath);
  }

  @Override
  public @Nullable PhpUnitSettings copyWithSettingsSource(@Nullable Project project) {
    return null;
  }

  /**
   * Every serialized getter and setter goes through these two hooks, so a subclass can change the
   * path conversion for all attributes at once.
   */
  protected String serialize(@Nullable String path) {
    return PhpConfigurationUtil.serializePath(path);
  }

  protected String deserialize(@Nullable String path) {
    return PhpConfigurationUtil.deserializePath(path);
  }

  @Override
  @NotNull
  public PhpUnitSettings copy() {
    return copyTo(new PhpUnitSettings());
  }

  /**
   * Overwrites every field of the target and returns that same target. The immediate path is
   * recomputed with getExecutablePath, not copied, so in the target it always equals the active
   * method's stored path.
   */
  public PhpUnitSettings copyTo(PhpUnitSettings phpUnitSettings) {
    phpUnitSettings.myFrameworkType = myFrameworkType;
    phpUnitSettings.myUseConfigurationFile = myUseConfigurationFile;
    phpUnitSettings.myLoadMethod = myLoadMethod;
    phpUnitSettings.myCustomLoaderPath = myCustomLoaderPath;
    phpUnitSettings.myPhpUnitPharPath = myPhpUnitPharPath;
    phpUnitSettings.myConfigurationFilePath = myConfigurationFilePath;
    phpUnitSettings.myUseBootstrapFile = myUseBootstrapFile;
    phpUnitSettings.myBootstrapFilePath = myBootstrapFilePath;
    phpUnitSettings.myParaTestPath = myParaTestPath;
    phpUnitSettings.myImmediateExecutablePath = getExecutablePath();
    return phpUnitSettings;
  }

  /**
   * Non-local settings sort after local ones. Within the same locality, presentable names are
   * compared with ignoreCase set to false.
   */
  public static int compareTo(@NotNull PhpUnitSettings o1, @NotNull PhpUnitSettings o2, @Nullable Project project) {
    if (o1.isLocal() && !o2.isLocal()) {
      return -1;
    }
    if (o2.isLocal() && !o1.isLocal()) {
      return 1;
    }
    return StringUtil.compare(o1.getPresentableName(project), o2.getPresentableName(project), false);
  }

  /**
   * Compares the two flags, the load method and the five stored paths. The framework type and the
   * immediate path are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpUnitSettings settings = (PhpUnitSettings)o;

    if (myUseConfigurationFile != settings.myUseConfigurationFile) return false;
    if (myUseBootstrapFile != settings.myUseBootstrapFile) return false;
    if (myLoadMethod != settings.myLoadMethod) return false;
    if (myCustomLoaderPath != null ? !myCustomLoaderPath.equals(settings.myCustomLoaderPath) : settings.myCustomLoaderPath != null)
      return false;
    if (myPhpUnitPharPath != null ? !myPhpUnitPharPath.equals(settings.myPhpUnitPharPath) : settings.myPhpUnitPharPath != null)
      return false;
    if (myConfigurationFilePath != null ? !myConfigurationFilePath.equals(settings.myConfigurationFilePath)
                                        : settings.myConfigurationFilePath != null)
      return false;
    if (myBootstrapFilePath != null ? !myBootstrapFilePath.equals(settings.myBootstrapFilePath) : settings.myBootstrapFilePath != null)
      return false;
    if (!Objects.equals(myParaTestPath, settings.myParaTestPath)) return false;
    return true;
  }
}
