// Stand-in for the platform's PlainTextFileType: the type of plain text files.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/**
 * getIcon gives null in this stub, while the platform gives a text-file icon.
 */
public final class PlainTextFileType extends LanguageFileType {
  public static final PlainTextFileType INSTANCE = new PlainTextFileType();

  private PlainTextFileType() {
    super(PlainTextLanguage.INSTANCE);
  }

  @Override
  public String getName() {
    return "PLAIN_TEXT";
  }

  @Override
  public String getDescription() {
    return "Text";
  }

  @Override
  public String getDefaultExtension() {
    return "txt";
  }

  @Override
  public Icon getIcon() {
    return null;
  }
}
