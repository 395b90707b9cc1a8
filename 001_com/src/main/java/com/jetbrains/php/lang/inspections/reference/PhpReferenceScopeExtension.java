package com.jetbrains.php.lang.inspections.reference;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

/**
 * Lets a plug-in add the files of other languages that can refer to PHP code (templates …) to the dead-code
 * analysis.
 */
public interface PhpReferenceScopeExtension {
  /**
   * Implementations register under this id in their plug-in descriptor; the ids must match
   * exactly.
   */
  ExtensionPointName<PhpReferenceScopeExtension> EP_NAME = ExtensionPointName.create("com.jetbrains.php.referenceScopeExtension");

  /**
   * True when the element lies in a file whose references to PHP code count.
   */
  boolean mightHavePhpReferences(@NotNull PsiElement element);

  /**
   * The files of the given scope that the extension's file types hold.
   */
  @NotNull
  GlobalSearchScope getFileTypeScope(@NotNull GlobalSearchScope scope);
}
