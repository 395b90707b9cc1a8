/*
 * Registers the Composer package version hints for JSON files, with no settings of its own.
 * getCollectorFor hands out a ComposerPackageVersionInlayCollector only for files that belong to
 * the current composer.json, or for the settings preview editor. Any other file gets null and
 * therefore no hints. The key, name and description identify the hint in the inlay settings, and
 * the configurable returns an empty panel because NoSettings holds nothing to edit.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.codeInsight.hints.ChangeListener;
import com.intellij.codeInsight.hints.ImmediateConfigurable;
import com.intellij.codeInsight.hints.InlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsProvider;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.NoSettings;
import com.intellij.codeInsight.hints.SettingsKey;
import com.intellij.codeInsight.hints.settings.InlaySettingsPanel;
import com.intellij.json.JsonLanguage;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerPackageVersionInlayProvider implements InlayHintsProvider<NoSettings>, DumbAware {

  /**
   * One static key shared by every provider instance and returned from getKey.
   */
  private static final SettingsKey<NoSettings> ourKey = new SettingsKey("composer.package.version.hints");

  @Override
  public @Nullable InlayHintsCollector getCollectorFor(@NotNull PsiFile file,
                                                       @NotNull Editor editor,
                                                       @NotNull NoSettings settings,
                                                       @NotNull InlayHintsSink sink) {
    // The preview-key check lets the sample hint show in the settings panel even though the
    // preview file is not part of a composer.json.
    if (!ComposerConfigUtils.belongsToCurrentComposerJson(file) && InlaySettingsPanel.PREVIEW_KEY.get(editor) == null) return null;
    return new ComposerPackageVersionInlayCollector(editor);
  }

  @Override
  public @NotNull NoSettings createSettings() {
    return new NoSettings();
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getName() {
    return PhpBundle.message("composer.packages.versions");
  }

  @Override
  public @NotNull SettingsKey<NoSettings> getKey() {
    return ourKey;
  }

  @Override
  public @Nullable String getPreviewText() {
    return null;
  }

  @Override
  public @Nullable @Nls String getDescription() {
    return PhpBundle.message("composer.version.update.hint");
  }

  @Override
  public @NotNull ImmediateConfigurable createConfigurable(@NotNull NoSettings settings) {
    // Only createComponent is overridden; an empty panel is enough since there are no options.
    return new ImmediateConfigurable() {
      @Override
      public @NotNull JComponent createComponent(@NotNull ChangeListener listener) {
        return new JPanel();
      }
    };
  }

  @Override
  public boolean isLanguageSupported(@NotNull Language language) {
    // This is an identity check against the JSON language singleton, so other Language instances,
    // including ones derived from it, are not matched.
    return language == JsonLanguage.INSTANCE;
  }

  @Override
  public boolean isVisibleInSettings() {
    return true;
  }
}
