package com.jetbrains.php.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

/**
 * The file type of PHP files (registered for the php extensions in plugin.xml).
 */
public class PhpFileType extends LanguageFileType {
  public static final PhpFileType INSTANCE = new PhpFileType();

  /**
   * Private so INSTANCE stays the only PHP file type object.
   */
  private PhpFileType() {
    super(PhpLanguage.INSTANCE);
  }

  @Override
  public String getName() {
    // LanguageFileType uses this name as the file type's ID, so it must match the registered name.
    return "PHP";
  }

  @Override
  public String getDescription() {
    return "PHP";
  }

  @Override
  public String getDefaultExtension() {
    return "php";
  }

  @Override
  public Icon getIcon() {
    return icons.PhpIcons.PhpIcon;
  }

  /** The file name extensions the PHP file type is registered for (the default one when none is registered). */
  public String[] getExtensions() {
    String[] extensions = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getAssociatedExtensions(this);
    // With no associated extension this returns {"php"}, so callers never get an empty array.
    return extensions.length > 0 ? extensions : new String[]{getDefaultExtension()};
  }
}
