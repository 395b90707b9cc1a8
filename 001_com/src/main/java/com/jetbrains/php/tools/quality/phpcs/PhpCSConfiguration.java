/*
 * Holds the settings of a local PHP_CodeSniffer setup: the phpcs and phpcbf paths, the list of
 * standards, the message limit and the timeout. The two paths are persisted only through the
 * serialize/deserialize attribute accessors, since their plain getters are @Transient. The
 * standards are kept as one semicolon-joined string. The pseudo-standard "Custom" is stripped on
 * write and appended on read.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfiguration extends QualityToolConfiguration {
  private String myPhpCodeSnifferPath = "";
  private String myStandards = "";
  /**
   * The defaults allow 50 messages per file and a 5000 ms timeout.
   */
  private int myMaxMessagesPerFile = 50;
  private int myTimeoutMs = 5000;
  private String myPhpCodeBeautifierPath = "";

  @Override
  @Transient
  public String getToolPath() {
    return myPhpCodeSnifferPath;
  }

  @Override
  public void setToolPath(String toolPath) {
    myPhpCodeSnifferPath = toolPath;
  }

  @Transient
  @NlsSafe
  public String getPhpCodeBeautifierPath() {
    return myPhpCodeBeautifierPath;
  }

  public void setPhpCodeBeautifierPath(String phpCodeBeautifierPath) {
    myPhpCodeBeautifierPath = phpCodeBeautifierPath;
  }

  @Attribute("tool_path")
  @Nullable
  public String getSerializedToolPath() {
    return serialize(myPhpCodeSnifferPath);
  }

  public void setSerializedToolPath(@Nullable String configurationFilePath) {
    myPhpCodeSnifferPath = deserialize(configurationFilePath);
  }

  @Attribute("beautifier_path")
  @Nullable
  public String getSerializedPhpCodeBeautifierPath() {
    return serialize(myPhpCodeBeautifierPath);
  }

  public void setSerializedPhpCodeBeautifierPath(@Nullable String configurationFilePath) {
    myPhpCodeBeautifierPath = deserialize(configurationFilePath);
  }

  @Attribute("max_messages_per_file")
  @Override
  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  @Attribute("standards")
  public String getSerializedStandards() {
    return myStandards;
  }

  public void setSerializedStandards(String nameList) {
    myStandards = nameList;
  }

  @Transient
  public String[] getStandards() {
    // "Custom" is always appended last. With an empty list the result is ["", "Custom"], because
    // splitting "" yields one empty element.
    return ArrayUtil.append(myStandards.split(";"), "Custom");
  }

  public void setStandards(String[] standards) {
    // "Custom" is dropped so that a round trip does not duplicate it. For example, {"PSR2",
    // "Custom"} is stored as "PSR2" and read back as ["PSR2", "Custom"].
    myStandards = Arrays.stream(standards)
      .filter(standard -> !"Custom".equals(standard))
      .collect(Collectors.joining(";"));
  }

  @Override
  @Attribute("timeout")
  public int getTimeout() {
    return myTimeoutMs;
  }

  @Override
  public void setTimeout(int timeoutMs) {
    myTimeoutMs = timeoutMs;
  }

  @Override
  @NotNull
  public String getId() {
    return PhpBundle.message("local");
  }

  @Override
  @Nullable
  public String getInterpreterId() {
    return null;
  }

  @Override
  public PhpCSConfiguration clone() {
    PhpCSConfiguration settings = new PhpCSConfiguration();
    this.clone(settings);
    return settings;
  }

  /**
   * Copies the five fields declared in this class into settings and returns it. clone() relies on
   * this to fill its new instance.
   */
  public PhpCSConfiguration clone(@NotNull PhpCSConfiguration settings) {
    settings.myPhpCodeSnifferPath = myPhpCodeSnifferPath;
    settings.myPhpCodeBeautifierPath = myPhpCodeBeautifierPath;
    settings.myStandards = myStandards;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    return settings;
  }

  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    // Configurations of another type sort before this one. A configuration named as the system PHP
    // label sorts first. All others are ordered by presentable name, case-sensitively.
    if (!(o instanceof PhpCSConfiguration)) {
      return 1;
    }
    if (StringUtil.equals(getPresentableName(null), PhpBundle.message("label.system.php"))) {
      return -1;
    }
    if (StringUtil.equals(o.getPresentableName(null), PhpBundle.message("label.system.php"))) {
      return 1;
    }
    return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
  }
}
