/*
 * The form for one PHP CS Fixer configuration. It passes the base form "PHP CS Fixer" and
 * "php-cs-fixer", and it narrows the version check so that the output must name the tool.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.NotNull;

public class PhpCSFixerConfigurableForm<C extends PhpCSFixerConfiguration> extends QualityToolConfigurableForm<C> {
  public PhpCSFixerConfigurableForm(@NotNull Project project, C configuration) {
    super(project, configuration, "PHP CS Fixer", "php-cs-fixer");
  }

  @Override
  public QualityToolType getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  /**
   * Accepts the output of {@code --version} ("PHP CS Fixer 3.14.4 ...") only when it names the tool and a version can be taken
   * from it.
   */
  @Override
  public @NotNull Pair<Boolean, String> validateMessage(String messageText) {
    // Output without "PHP CS Fixer" fails even when it holds a version number, and so does output
    // naming the tool from which extractVersion gets nothing; the failure text includes the raw
    // output.
    Version version = messageText.contains("PHP CS Fixer") ? extractVersion(messageText) : null;
    if (version == null) {
      return Pair.create(false, PhpBundle.message("quality.tool.can.not.determine.version", messageText));
    }
    return Pair.create(true, "OK, " + messageText);
  }
}
