/*
 * Holds one local PHP Mess Detector setup: the tool path, a cap on messages per file and a timeout
 * in milliseconds. The IntelliJ serializer stores these as XML attributes. The path is exposed
 * twice: a transient getter for code, and a serialized form that passes through the base class's
 * serialize and deserialize.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfiguration extends QualityToolConfiguration {

  private String myMessDetectorPath = "";

  private int myMaxMessagesPerFile = 50;

  private int myTimeoutMs = 5000;

  public MessDetectorConfiguration() {
  }

  /**
   * Transient keeps the raw path out of the XML; only the tool_path attribute below is written.
   */
  @Transient
  @Override
  public String getToolPath() {
    return myMessDetectorPath;
  }

  @Override
  public void setToolPath(String path) {
    myMessDetectorPath = path;
  }

  @Attribute("tool_path")
  @Nullable
  public String getSerializedToolPath() {
    return serialize(myMessDetectorPath);
  }

  public void setSerializedToolPath(@Nullable String configurationFilePath) {
    myMessDetectorPath = deserialize(configurationFilePath);
  }

  /**
   * The cap starts at 50, and this class changes it only by copying it in clone.
   */
  @Override
  @Attribute("max_messages_per_file")
  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  @Attribute("timeout")
  @Override
  public int getTimeout() {
    return myTimeoutMs;
  }

  @Override
  public void setTimeout(int timeout) {
    myTimeoutMs = timeout;
  }


  @Override
  @Nls
  public String getId() {
    return PhpBundle.message("local");
  }

  @Override
  public String getInterpreterId() {
    // A local setup has no interpreter, so this returns null.
    return null;
  }

  @Override
  public MessDetectorConfiguration clone() {
    MessDetectorConfiguration settings = new MessDetectorConfiguration();
    return clone(settings);
  }

  /**
   * Copies all three fields onto the given instance and returns that same instance.
   */
  public MessDetectorConfiguration clone(@NotNull MessDetectorConfiguration settings) {
    settings.myMessDetectorPath = myMessDetectorPath;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    return settings;
  }

  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    // Ordering: this sorts after any other configuration type, an entry whose presentable name
    // equals the System PHP label sorts first, and the rest sort by presentable name,
    // case-sensitively.
    if (!(o instanceof MessDetectorConfiguration)) return 1;
    if (StringUtil.equals(getPresentableName(null), PhpBundle.message("label.system.php"))) return -1;
    if (StringUtil.equals(o.getPresentableName(null), PhpBundle.message("label.system.php"))) return 1;
    return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
  }
}
