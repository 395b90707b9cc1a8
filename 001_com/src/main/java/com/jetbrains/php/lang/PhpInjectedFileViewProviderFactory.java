/*
 * Creates view providers for PHP files, where each provider has a single root and is built from
 * the manager, the file and the event flag, while the requested language is not used.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;

import org.jetbrains.annotations.NotNull;

public final class PhpInjectedFileViewProviderFactory implements FileViewProviderFactory {
  @Override
  public @NotNull FileViewProvider createFileViewProvider(@NotNull VirtualFile file,
                                                          Language language,
                                                          @NotNull PsiManager manager,
                                                          boolean eventSystemEnabled) {
    return new SingleRootFileViewProvider(manager, file, eventSystemEnabled);
  }
}
