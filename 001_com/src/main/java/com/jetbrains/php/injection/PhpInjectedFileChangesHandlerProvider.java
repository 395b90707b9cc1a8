/*
 * Supplies IntelliJ with a PHP-specific handler for edits made to injected fragments, building a
 * new PhpInjectedFileChangesHandler on each call.
 */
package com.jetbrains.php.injection;

import com.intellij.injected.editor.InjectedFileChangesHandler;
import com.intellij.injected.editor.InjectedFileChangesHandlerProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.List;

public final class PhpInjectedFileChangesHandlerProvider implements InjectedFileChangesHandlerProvider {
  @Override
  public InjectedFileChangesHandler createFileChangesHandler(List<? extends PsiLanguageInjectionHost.Shred> shreds,
                                                             Editor hostEditor,
                                                             Document newDocument,
                                                             PsiFile injectedFile) {
    // The shreds, host editor, new document and injected file are passed on unchanged to the
    // handler.
    return new PhpInjectedFileChangesHandler(shreds, hostEditor, newDocument, injectedFile);
  }
}
