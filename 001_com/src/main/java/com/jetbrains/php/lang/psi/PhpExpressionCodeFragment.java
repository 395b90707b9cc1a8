package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A PHP expression typed outside a file (in a dialog or the debugger), resolved in the context of
 * a place in a file.
 */
public interface PhpExpressionCodeFragment extends PsiCodeFragment, PhpPsiElement {
  /** The elements a reference in the fragment names, found from the fragment's context. */
  @NotNull Collection<? extends PsiElement> resolve(@NotNull PhpReference reference);
}
