package com.jetbrains.php.settingsSummary.util;

import com.intellij.remote.ext.CredentialsLanguageContribution;

/**
 * PHP's part of a kind of remote connection in the settings summary: the lines it writes of a remote interpreter's
 * credentials of that kind.
 */
public abstract class PhpCredentialsContribution<T> extends CredentialsLanguageContribution<T> {
  /**
   * Appends this kind's lines for the given credentials to output, after what it already holds.
   */
  public abstract void collectSettings(Object credentials, StringBuilder output);
}
