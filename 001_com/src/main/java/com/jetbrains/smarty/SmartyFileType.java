/*
 * The file type of Smarty templates, named "Smarty", with the default extension tpl.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Smarty templates (.tpl files).
 */
public final class SmartyFileType extends LanguageFileType {
  /**
   * The only instance, since the constructor is private.
   */
  public static final SmartyFileType INSTANCE = new SmartyFileType();

  private SmartyFileType() {
    super(SmartyLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "Smarty";
  }

  @Override
  public @NotNull String getDescription() {
    return "Smarty template";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "tpl";
  }

  @Override
  public Icon getIcon() {
    // No icon is supplied for this file type.
    return null;
  }
}
