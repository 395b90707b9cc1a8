package com.jetbrains.php.lang.formatter;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * A predefined code style of PHP: a named preset whose apply() writes its values over a project's code style settings.
 * The base writes nothing; each preset sets the values it differs in.
 */
public abstract class PhpPredefinedCodeStyleBase extends PredefinedCodeStyle {
  protected PhpPredefinedCodeStyleBase(@NlsContexts.ListItem @NotNull String name) {
    // The preset is bound to the PHP language.
    super(name, PhpLanguage.INSTANCE);
  }

  /**
   * Applying the base changes no setting, so a subclass that leaves a value alone keeps the
   * project's value.
   */
  @Override
  public void apply(CodeStyleSettings settings) {
  }
}
