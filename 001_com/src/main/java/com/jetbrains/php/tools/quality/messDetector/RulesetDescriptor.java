package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom Mess Detector ruleset: the path of its XML file, as the user chose it, and the name its ruleset element gives
 * (see MessDetectorRulesetAnalyzer). Kept in the options as it is, so it has a bean form.
 */
public class RulesetDescriptor {
  private String myPath;
  private @Nullable String myName;

  /**
   * No-argument constructor for the XML serializer, which then fills the path and name through the
   * setters.
   */
  public RulesetDescriptor() {
    this("");
  }

  public RulesetDescriptor(@NotNull String path) {
    myPath = path;
  }

  @Attribute("path")
  public @NlsSafe String getPath() {
    return myPath;
  }

  public void setPath(String path) {
    myPath = path;
  }

  @Attribute("name")
  public @Nullable @NlsSafe String getName() {
    return myName;
  }

  public void setName(@Nullable String name) {
    myName = name;
  }

  /** Whether the ruleset can be used: a remote interpreter's path is taken as given, a local one must be a file here. */
  public boolean isValid(boolean isRemote) {
    // An empty path is never valid. For a local interpreter the path must name an existing regular
    // file; a directory fails.
    return !StringUtil.isEmpty(myPath) && (isRemote || new File(myPath).isFile());
  }
}
