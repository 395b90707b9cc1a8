/*
 * Defines the base state of a quality-tool configuration. It holds two persisted flags, one for
 * being created as the default-interpreter entry and one for having been deleted from the list,
 * plus abstract accessors for the id, interpreter, tool path, timeout and message limit. A
 * configuration counts as local when its id equals the localized "local" message. Local and
 * default-interpreter configurations are treated as project level and get no description. The
 * serialize and deserialize helpers convert tool paths for storage, handling a Windows ".bat"
 * suffix.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfiguration implements Comparable<QualityToolConfiguration> {
  private boolean myCreatedAsDefaultInterpreter = false;
  private boolean myDeletedFromTheList = false;

  @Attribute("asDefaultInterpreter")
  public boolean isCreatedAsDefaultInterpreterConfiguration() {
    return myCreatedAsDefaultInterpreter;
  }

  public void setCreatedAsDefaultInterpreterConfiguration(boolean value) {
    myCreatedAsDefaultInterpreter = value;
  }

  @Attribute("deletedFromTheList")
  public boolean isDeletedFromTheList() {
    return myDeletedFromTheList;
  }

  public void setDeletedFromTheList(boolean deletedFromTheList) {
    myDeletedFromTheList = deletedFromTheList;
  }

  public abstract String getId();

  @NlsContexts.Label
  public String getPresentableName(@Nullable Project project) {
    // The default label is the bundle's system-PHP message, whatever the project; subclasses may
    // override it.
    return PhpBundle.message("label.system.php");
  }

  public abstract String getInterpreterId();

  public abstract int getTimeout();

  public abstract void setTimeout(int timeout);

  @NlsSafe
  public abstract String getToolPath();

  public abstract void setToolPath(String fixerPath);

  public abstract int getMaxMessagesPerFile();

  public boolean isLocal() {
    return StringUtil.equals(PhpBundle.message("local"), getId());
  }

  boolean isProjectLevel() {
    // A configuration is also project level when its interpreter id matches no interpreter in the
    // manager obtained with a null project.
    return isLocal() ||
           isCreatedAsDefaultInterpreterConfiguration() ||
           PhpInterpretersManagerImpl.getInstance(null).findInterpreterById(getInterpreterId()) == null;
  }

  protected String serialize(@Nullable String path) {
    String serializedPath = PhpConfigurationUtil.serializePath(path);
    // Stored paths lose a trailing ".bat", so a serialized path ending in "phpcs.bat" is stored
    // ending in "phpcs". A null serialized path stays null.
    return serializedPath != null ? StringUtil.trimEnd(serializedPath, ".bat") : null;
  }

  protected String deserialize(@Nullable String path) {
    String deserializePath = PhpConfigurationUtil.deserializePath(path);
    // Any trailing ".bat" is removed first and then added back only on Windows. This way "phpcs"
    // and "phpcs.bat" both become "phpcs.bat" on Windows and "phpcs" elsewhere. A null
    // deserialized path gives "" or ".bat", never null.
    String trimmedPath = deserializePath != null ? StringUtil.trimEnd(deserializePath, ".bat") : "";
    return trimmedPath + (SystemInfo.isWindows ? ".bat" : "");
  }

  @Override
  public abstract QualityToolConfiguration clone();

  @NlsContexts.Label
  @Nullable
  String getDescription(Project project) {
    if (isLocal() || isCreatedAsDefaultInterpreterConfiguration()) {
      return null;
    }
    // The description is the PHP version from the cached phpinfo of the configured interpreter. It
    // is null when the cache has no info.
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(getInterpreterId());
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter != null ? interpreter.getName() : null);
    return info != null ? info.getVersion() : null;
  }
}
