/*
 * Recognises PHP CS Fixer config files by name: isCodingStandardFile is true when the path ends
 * with any of the four names in PHP_CS_CONFIG, e.g. /p/.php_cs.dist.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpCSFixerRulesetAnalyzer {
  public static final List<String> PHP_CS_CONFIG = List.of(".php_cs", ".php-cs-fixer.php", ".php_cs.dist", ".php-cs-fixer.dist.php");

  public static boolean isCodingStandardFile(@NotNull String path) {
    return ContainerUtil.exists(PHP_CS_CONFIG, extension -> {
      return StringUtil.endsWith(path, extension);
    });
  }
}
