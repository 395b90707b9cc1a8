/*
 * Supplies a PhpUnusedGlobalSymbolsPass for each editor whose file is a PHP file, and registers
 * that factory with the platform's highlighting-pass registrar.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedSymbolsPassFactory implements TextEditorHighlightingPassFactory, TextEditorHighlightingPassFactoryRegistrar {
  @Nullable
  @Override
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile psiFile, @NotNull Editor editor) {
    // Other file types get null, meaning no pass is created for them.
    if (psiFile instanceof PhpFile) {
      return new PhpUnusedGlobalSymbolsPass(psiFile, editor.getDocument());
    }
    return null;
  }

  /**
   * Only the must-finish-first list is given; the starting-order list is null, true asks for the
   * intentions pass to run afterwards, and -1 leaves the pass id to the registrar.
   */
  @Override
  public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project) {
    // Runs after the pass with id 7
    registrar.registerTextEditorHighlightingPass(this, new int[]{7}, null, true, -1);
  }

}
