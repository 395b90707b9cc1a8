// Stand-in for the platform's PredefinedConfigurationUtil: makes the search templates a language offers.
package com.intellij.structuralsearch;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.structuralsearch.plugin.ui.Configuration;

public final class PredefinedConfigurationUtil {
  private PredefinedConfigurationUtil() {
  }

  /** A template of the category that searches the file type's files for the pattern. */
  public static Configuration createLegacyConfiguration(String name, String refName, String criteria, String category,
                                                        LanguageFileType fileType) {
    return new Configuration(name, refName, criteria, category, fileType);
  }
}
