// Stand-in for the platform's LanguageFileType: a text file type whose contents are in one language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public abstract class LanguageFileType implements FileType {
  private final Language myLanguage;
  private final boolean mySecondary;

  protected LanguageFileType(Language language) {
    this(language, false);
  }

  protected LanguageFileType(Language language, boolean secondary) {
    myLanguage = language;
    mySecondary = secondary;
  }

  public final Language getLanguage() {
    return myLanguage;
  }

  @Override
  public final boolean isBinary() {
    return false;
  }

  @Override
  public String getDisplayName() {
    return myLanguage.getDisplayName();
  }
}
