package com.jetbrains.php.injection;

import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.jetbrains.annotations.NotNull;

/**
 * Language-injection support registered under the "php" ID, which the PHP injectors and the heredoc completion look
 * up: its configured injections go into PHP string literals, their places written with PhpPatterns
 * (e.g. phpLiteralExpression("SQL")). PhpConfigurationInjector applies them, not the default injector.
 */
public final class PhpLanguageInjectionSupport extends AbstractLanguageInjectionSupport {
  /**
   * PHP injectors and heredoc completion look this support up by this ID, so changing it breaks
   * those lookups.
   */
  public static final String ID = "php";

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public Class @NotNull [] getPatternClasses() {
    // Makes PhpPatterns' methods usable in the place patterns of configured injections.
    return new Class[]{PhpPatterns.class};
  }

  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    // Only PHP string literals take this support's injections; any other host is left to other
    // supports.
    return host instanceof StringLiteralExpression;
  }
}
