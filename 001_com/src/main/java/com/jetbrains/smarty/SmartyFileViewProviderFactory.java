/*
 * Factory that creates the view provider for each Smarty file. It always builds a
 * SmartyFileViewProvider and ignores the language argument, so the data language comes from the
 * file's template data mapping.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public final class SmartyFileViewProviderFactory implements FileViewProviderFactory {
  @NotNull
  public FileViewProvider createFileViewProvider(@NotNull final VirtualFile file,
                                                                    final Language language,
                                                                    @NotNull final PsiManager manager,
                                                                    boolean eventSystemEnabled) {
    // The eventSystemEnabled flag becomes the provider's physical flag.
    return new SmartyFileViewProvider(manager, file, eventSystemEnabled);
  }
}
