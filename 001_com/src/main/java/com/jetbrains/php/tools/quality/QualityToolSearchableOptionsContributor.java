/*
 * Adds search keywords that point to the PHP quality tools settings page: three spellings of each
 * registered tool's display name, plus a few fixed words.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.ide.ui.search.SearchableOptionContributor;
import com.intellij.ide.ui.search.SearchableOptionProcessor;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ComponentNotRegistered")
final class QualityToolSearchableOptionsContributor extends SearchableOptionContributor {
  @Override
  public void processOptions(@NotNull SearchableOptionProcessor processor) {
    for (QualityToolType<?> extension : QualityToolType.getQualityToolTypes()) {
      final String name = extension.getDisplayName();
      processor.addOptions(name, null, null, "settings.php.quality.tools", null, true);
      // Adds a second spelling with underscores as spaces, so "A_B" becomes "A B".
      processor.addOptions(name.replace("_", " "), null, null, "settings.php.quality.tools", null, true);
      // Splits the name before each uppercase letter and joins the parts with spaces, so "MyTool"
      // becomes "My Tool".
      processor.addOptions(StringUtil.join(name.split("(?=\\p{Upper})"), " "), null, null, "settings.php.quality.tools", null, true);
    }
    processor.addOptions("excluded", null, null, "settings.php.quality.tools", null, true);
    processor.addOptions("ignored", null, null, "settings.php.quality.tools", null, true);
    processor.addOptions("external", null, null, "settings.php.quality.tools", null, true);
    processor.addOptions("formatter", null, null, "settings.php.quality.tools", null, true);
  }
}
