/*
 * Reports project-wide completion features: a binary "<name>_enabled" flag for each registered
 * framework provider named Joomla, WordPress or Drupal, plus the configured PHP language level as
 * a number.
 */
package com.jetbrains.php.completion.ml

import com.intellij.codeInsight.completion.ml.ContextFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.frameworks.PhpFrameworkUsageProvider

class PhpProjectContextFeatureProvider : ContextFeatureProvider {
  private val builtInFrameworks = hashSetOf("Joomla", "WordPress", "Drupal")

  override fun getName(): String {
    return "php_project"
  }

  override fun calculateFeatures(lookup: Lookup): Map<String, MLFeatureValue> {
    val project = lookup.project
    val level = PhpProjectConfigurationFacade.getInstance(project).languageLevel
    // Providers with any other name are dropped, so the set of flag keys depends on which of the
    // three are registered; an absent one produces no key rather than false.
    val frameworks = PhpFrameworkUsageProvider.EP_NAME.extensionList.filter { e -> builtInFrameworks.contains(e.name) }
    return frameworks.associate {
      "${StringUtil.toLowerCase(it.name)}_enabled" to MLFeatureValue.binary(it.isEnabled(project))
    }.plus("lang_level" to MLFeatureValue.float(asInt(level)))
  }

  // Encodes the language level as major * 10 + minor, e.g. "8.1" -> 81.
  private fun asInt(level: PhpLanguageLevel): Int {
    val version = level.versionString.split('.')
    if (version.isEmpty()) {
      return 0
    }
    // A missing or non-numeric part counts as 0, so "7" yields 70 and "8.x" yields 80.
    val major = (version[0]).toIntOrNull() ?: 0
    val minor = if (version.size > 1) ((version[1])).toIntOrNull() ?: 0 else 0
    return major * 10 + minor
  }
}
