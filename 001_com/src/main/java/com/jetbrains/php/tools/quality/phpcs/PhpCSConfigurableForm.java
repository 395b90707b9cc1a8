/*
 * Settings form for PHP_CodeSniffer configurations, generic over the configuration subtype so
 * subclasses can reuse it. It checks a tool's version output through the static doValidation,
 * which other code can call without a form.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.NotNull;

public class PhpCSConfigurableForm<C extends PhpCSConfiguration> extends QualityToolConfigurableForm<C> {
  public PhpCSConfigurableForm(@NotNull Project project, C configuration) {
    // Passes the tool's two names to the shared quality-tool form.
    super(project, configuration, "PHP_CodeSniffer", "phpcs");
  }

  @Override
  public QualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @Override
  public @NotNull Pair<Boolean, String> validateMessage(String messageText) {
    return doValidation(messageText);
  }

  /**
   * Accepts the output of {@code --version} ("PHP_CodeSniffer version 3.7.2 (stable) by Squiz") only when it names the tool
   * and a version can be taken from it.
   */
  public static @NotNull Pair<Boolean, String> doValidation(String versionOutput) {
    // Null output, or output that does not mention PHP_CodeSniffer, fails before any version is
    // parsed; for example "some other tool 1.0" leaves version null and takes the false branch.
    Version version = versionOutput != null && versionOutput.contains("PHP_CodeSniffer") ? extractVersion(versionOutput) : null;
    if (version == null) {
      return Pair.create(false, PhpBundle.message("quality.tool.can.not.determine.version", versionOutput));
    }
    // The success message echoes the whole output after "OK, ".
    return Pair.create(true, "OK, " + versionOutput);
  }
}
