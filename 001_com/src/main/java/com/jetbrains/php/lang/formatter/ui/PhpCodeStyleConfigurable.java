/*
 * Supplies the PHP page of the code style settings, titled "PHP", whose content is the tabbed
 * panel that createPanel builds.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

/**
 * The PHP page of code style settings: the tabs of {@link PhpCodeStyleMainPanel}.
 */
public class PhpCodeStyleConfigurable extends CodeStyleAbstractConfigurable {
  public PhpCodeStyleConfigurable(@NotNull CodeStyleSettings settings, @NotNull CodeStyleSettings cloneSettings) {
    super(settings, cloneSettings, "PHP");
  }

  @Override
  protected @NotNull CodeStyleAbstractPanel createPanel(@NotNull CodeStyleSettings settings) {
    // The main panel gets the configurable's current settings first and the settings passed to
    // this call second, in the order its constructor takes them.
    return new PhpCodeStyleMainPanel(getCurrentSettings(), settings);
  }
}
