// Stand-in for the platform's CodeStyleAbstractPanel: a form over code style settings — filled from settings (reset),
// written back to them (apply), and compared with them (isModified).
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import javax.swing.JComponent;

public abstract class CodeStyleAbstractPanel {
  private final Language myDefaultLanguage;
  private final CodeStyleSettings myCurrentSettings;
  private final CodeStyleSettings mySettings;

  protected CodeStyleAbstractPanel(CodeStyleSettings settings) {
    this(null, null, settings);
  }

  protected CodeStyleAbstractPanel(Language defaultLanguage, CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    myDefaultLanguage = defaultLanguage;
    myCurrentSettings = currentSettings;
    mySettings = settings;
  }

  public Language getDefaultLanguage() {
    return myDefaultLanguage;
  }

  /** The settings the form was made for. */
  protected CodeStyleSettings getSettings() {
    return mySettings;
  }

  /** The settings in force when the form was opened. */
  protected CodeStyleSettings getCurrentSettings() {
    return myCurrentSettings;
  }

  /** The title of the form as a tab of a tabbed panel. */
  protected String getTabTitle() {
    return null;
  }

  public abstract void apply(CodeStyleSettings settings) throws ConfigurationException;

  public abstract boolean isModified(CodeStyleSettings settings);

  public abstract JComponent getPanel();

  protected abstract void resetImpl(CodeStyleSettings settings);

  public final void reset(CodeStyleSettings settings) {
    resetImpl(settings);
  }

  public void dispose() {
  }
}
