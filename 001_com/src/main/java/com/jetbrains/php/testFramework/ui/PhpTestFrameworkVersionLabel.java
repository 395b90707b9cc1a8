package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the version of a test framework found at the configured path ("PHPUnit version: 9.6.3"), or that none is
 * known yet.
 */
public class PhpTestFrameworkVersionLabel extends JLabel {
  private final @NotNull @NlsSafe String myToolName;
  private @Nullable String myVersion;

  public PhpTestFrameworkVersionLabel(@NotNull @NlsSafe String toolName) {
    myToolName = toolName;
    // So the label reads "not detected" until a version is set.
    setVersion(null);
  }

  public @Nullable String getVersion() {
    return myVersion;
  }

  public void setVersion(@Nullable String version) {
    // "" counts as unknown: setVersion("") on a "PHPUnit" label shows "PHPUnit version: not
    // detected".
    myVersion = StringUtil.nullize(version);
    setText(myVersion != null ? myToolName + " version: " + myVersion : myToolName + " version: not detected");
  }
}
