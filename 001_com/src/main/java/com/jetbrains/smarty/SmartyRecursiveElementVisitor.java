/*
 * Visits a Smarty PSI tree depth-first, descending through every child by default. Subclasses
 * override the hooks they need and call super to keep descending.
 */
package com.jetbrains.smarty;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveVisitor;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;

public class SmartyRecursiveElementVisitor extends PsiElementVisitor implements PsiRecursiveVisitor {
    @Override
    public void visitElement(@NotNull final PsiElement element) {
        // Overrides that skip this call stop the walk below that element.
        element.acceptChildren(this);
    }

    public void visitSmartyTag(final SmartyTag tag) {
        // Routes tags to the generic recursive step, so overriding this without calling super
        // prunes the tag's subtree.
        visitElement(tag);
    }

    @Override
    public void visitFile(@NotNull final PsiFile psiFile) {
        // Files of any other type are not descended into.
        if (psiFile instanceof SmartyFile) {
            psiFile.acceptChildren(this);
        }
    }
}
