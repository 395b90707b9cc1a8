/*
 * Shared processor for inlining a PHP constant, holding the caller's options and the caret
 * reference. findUsageInfo gathers either the single caret usage or every project reference to the
 * declaration. performInlineRefactoring swaps each usable reference for the constant's value
 * expression and then optimizes imports once in the files it touched. getElementsToWrite drops the
 * write-access request when the constant is flagged as not writable.
 */
package com.jetbrains.php.refactoring.inline.constant;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInlineConstantProcessor extends PhpBaseRefactoringProcessor {
  protected final boolean myInlineThisUsageOnly;
  protected final boolean myIsDeleteTheDeclaration;
  /**
   * When false, getElementsToWrite returns an empty list instead of the descriptor's elements.
   */
  protected final boolean myIsConstantWritable;
  protected final @Nullable PhpReference myReference;

  protected PhpInlineConstantProcessor(@NotNull final Project project,
                                       @Nullable PhpReference reference,
                                       final boolean inlineThisUsageOnly,
                                       final boolean isDeleteTheDeclaration,
                                       final boolean isConstantWritable) {
    super(project);
    myInlineThisUsageOnly = inlineThisUsageOnly;
    myIsDeleteTheDeclaration = isDeleteTheDeclaration;
    myIsConstantWritable = isConstantWritable;
    myReference = reference;
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpBundle.message("refactoring.inline.constant.command");
  }

  /**
   * The usage view shows the declaration as its only processed element, under an "all invocations
   * in project" header, whichever usage mode is active.
   */
  protected @NotNull UsageViewDescriptor createViewDescriptor(final @NotNull PsiElement element) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PsiElement[]{element};
      }
      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("all.invocations.in.project");
      }
    };
  }

  protected UsageInfo @NotNull [] findUsageInfo(final boolean inlineThisUsageOnly,
                                                final @Nullable PhpReference reference,
                                                final @NotNull PsiElement element) {
    // Single-usage mode needs the caret reference; the assert catches a null reference, and the
    // one usage is built from reference.getElement().
    if (inlineThisUsageOnly) {
      assert reference != null;
      return new UsageInfo[]{new UsageInfo(reference.getElement())};
    }

    final GlobalSearchScope projectScope = GlobalSearchScope.projectScope(element.getProject());
    // Otherwise every reference found in project scope becomes a usage; a constant with no
    // references gives an empty array, and the replacement loop then does nothing.
    return ReferencesSearch.search(element, projectScope, false)
                           .findAll()
                           .stream().map(UsageInfo::new)
                           .toArray(UsageInfo[]::new);
  }

  protected void performInlineRefactoring(UsageInfo @NotNull [] usages,
                                          @NotNull PhpExpression constantValue,
                                          @NotNull PsiElement constant) {
    // A set, so a file with many replaced references is optimized only once; files whose usages
    // were all skipped are never added.
    HashSet<PsiFile> affectedFiles = new HashSet<>();
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      // references inside use statements are left as they are
      if (element instanceof PhpReference && PhpPsiUtil.getParentOfClass(element, PhpUse.class) == null) {
        affectedFiles.add(element.getContainingFile());
        PhpCodeEditUtil.replace(element, constantValue);
      }
    }

    // Imports are optimized only after every replacement, once per affected file.
    optimizeImports(affectedFiles);
  }

  @Override
  protected @NotNull Collection<? extends PsiElement> getElementsToWrite(@NotNull final UsageViewDescriptor descriptor) {
    // A non-writable constant adds no elements to the write check; otherwise the default elements
    // from the descriptor are used.
    return !myIsConstantWritable ? Collections.emptyList() : super.getElementsToWrite(descriptor);
  }
}
