package com.jetbrains.php.composer;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.textCompletion.TextCompletionProvider;
import com.jetbrains.php.composer.addDependency.ComposerPackagesUtil;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.List;

/**
 * The Composer project form's package look-ups: package names completed from the packages cache, and the versions
 * Packagist lists for a package.
 */
public class ComposerCreateProjectForm {
  private static final Logger LOG = Logger.getInstance(ComposerCreateProjectForm.class);

  /**
   * The versions Packagist lists for the package; none when Packagist cannot be reached or does not know it.
   */
  public static @NotNull List<String> getPackageVersions(@NotNull String packageName) {
    try {
      return ComposerPackagesUtil.getPackagistPackage(packageName).getVersions();
    }
    catch (IOException e) {
      LOG.info("Cannot get the versions of " + packageName + ": " + e.getMessage());
      return List.of();
    }
  }

  /**
   * Completes the whole text before the caret as a package name, from the names in Composer's packages cache.
   */
  public static @NotNull TextCompletionProvider createPackageCompletionProvider() {
    return new TextCompletionProvider() {
      @Override
      public String getPrefix(String text, int offset) {
        return text.substring(0, offset);
      }

      @Override
      public void fillCompletionVariants(CompletionParameters parameters, String prefix, CompletionResultSet result) {
        for (String name : ComposerPackagesCache.getPackageNames()) {
          result.addElement(LookupElementBuilder.create(name));
        }
      }
    };
  }
}
