// Stand-in for the platform's InjectedFileChangesHandlerProvider (language.injectedFileChangesHandlerProvider, by the
// host's language): makes the handler that the editor of an injected fragment hands its edits to.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.List;

public interface InjectedFileChangesHandlerProvider {
  InjectedFileChangesHandler createFileChangesHandler(List<? extends PsiLanguageInjectionHost.Shred> shreds, Editor hostEditor,
                                                      Document newDocument, PsiFile injectedFile);
}
