/*
 * Edits a single Pint tool configuration. The base form is given the display name "Laravel Pint"
 * and "pint", and this class checks the tool's output to decide whether a usable version was
 * reported.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.NotNull;

public class LaravelPintConfigurableForm<C extends LaravelPintConfiguration> extends QualityToolConfigurableForm<C> {
  public LaravelPintConfigurableForm(@NotNull Project project, C configuration) {
    super(project, configuration, "Laravel Pint", "pint");
  }

  @Override
  public QualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Override
  public @NotNull Pair<Boolean, String> validateMessage(String messageText) {
    // Only text starting with "Pint" is parsed; "Pint 1.13.7" reduces to "1.13.7", which is handed
    // to extractVersion.
    Version version =
      messageText.startsWith("Pint") ? extractVersion(messageText.trim().replaceFirst("Pint.* ([\\d.]*).*", "$1").trim()) : null;
    // A message that does not start with Pint, or has no version that can be parsed, is reported
    // as invalid, with the raw output quoted.
    if (version == null) {
      return Pair.create(false, PhpBundle.message("quality.tool.can.not.determine.version", messageText));
    }
    return Pair.create(true, "OK, " + messageText);
  }
}
