// Stand-in for the platform's Injectable: something that can be injected into a string, here a language, known by its id.
package com.intellij.psi.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

public abstract class Injectable {
  public abstract String getId();

  public abstract String getDisplayName();

  public abstract Icon getIcon();

  public static Injectable fromLanguage(Language language) {
    return new Injectable() {
      @Override
      public String getId() {
        return language.getID();
      }

      @Override
      public String getDisplayName() {
        return language.getDisplayName();
      }

      @Override
      public Icon getIcon() {
        LanguageFileType fileType = language.getAssociatedFileType();
        return fileType != null ? fileType.getIcon() : null;
      }
    };
  }
}
