package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkDefaultVersionDetector extends PhpTestFrameworkVersionDetector<String> {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkDefaultVersionDetector.class);

  private final String[] myOptions;
  @NlsSafe
  private final String myToolName;
  private final String myPrefix;

  /**
   * The class for detection version of a test framework.
   *
   * @param options version options of the test framework
   * @param prefix  prefix of the output containing version, for instance "PHPUnit", "Codeception" etc.
   */
  public PhpTestFrameworkDefaultVersionDetector(@NonNls String @NotNull [] options, @NotNull @NlsSafe String toolName,
                                                @NotNull @NonNls String prefix) {
    myOptions = options;
    myToolName = toolName;
    myPrefix = prefix;
  }

  @Override
  protected @Nls @NotNull String getPresentableName() {
    return myToolName;
  }

  @Override
  protected String @NotNull [] getVersionOptions() {
    return myOptions;
  }

  /**
   * Parse the version output of the test framework.
   */
  @Override
  public @NotNull String parse(@Nullable String output) throws ExecutionException {
    // Null output is treated as empty, so it fails the size check below instead of throwing a null
    // dereference.
    List<String> data = StringUtil.split(StringUtil.notNullize(output).trim(), " ");

    // At least two space-separated tokens are required: the tool prefix and a version token.
    if (data.size() < 2) {
      String message = PhpBundle.message("php.test.framework.version.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }
    // The first token must match the prefix, ignoring case, so "phpunit 9.5.0" is accepted for
    // prefix "PHPUnit".
    if (!StringUtil.equalsIgnoreCase(data.get(0), myPrefix)) {
      String message = PhpBundle.message("php.test.framework.version.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }

    // The token after the prefix is taken as the version, so "PHPUnit 9.5.0 by X" yields "9.5.0".
    String value = data.get(1).trim();
    // A suffix after "-" is dropped, so "9.5.0-dev" becomes "9.5.0".
    List<String> versionData = StringUtil.split(value, "-");
    String version = versionData.get(0).trim();

    // Only the first character is checked to be a digit; the rest of the version string is not
    // validated.
    if (version.isEmpty() || !StringUtil.isDecimalDigit(version.charAt(0))) {
      String message = PhpBundle.message("php.test.framework.version.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }

    return version;
  }
}
