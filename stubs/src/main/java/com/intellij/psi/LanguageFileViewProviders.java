// Stand-in for the platform's LanguageFileViewProviders: the file view provider factory registered for a language.
package com.intellij.psi;

import com.intellij.lang.LanguageExtension;

public final class LanguageFileViewProviders extends LanguageExtension<FileViewProviderFactory> {
  public static final LanguageFileViewProviders INSTANCE = new LanguageFileViewProviders();

  private LanguageFileViewProviders() {
    super("com.intellij.lang.fileViewProviderFactory");
  }
}
