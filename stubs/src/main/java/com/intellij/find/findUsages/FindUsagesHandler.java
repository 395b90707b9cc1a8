// Stand-in for the platform's FindUsagesHandler: finds the usages of one element, by default each reference to it in the
// options' scope; a language's handler adds elements to search and usages of its own.
package com.intellij.find.findUsages;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Processor;

public class FindUsagesHandler {
  /** The handler that finds nothing: the search was cancelled (e.g. in a dialog that chose no element). */
  public static final FindUsagesHandler NULL_HANDLER = new FindUsagesHandler(null) {
    @Override
    public boolean processElementUsages(PsiElement element, Processor<? super UsageInfo> processor, FindUsagesOptions options) {
      return true;
    }
  };

  private final PsiElement myPsiElement;

  protected FindUsagesHandler(PsiElement psiElement) {
    myPsiElement = psiElement;
  }

  public final PsiElement getPsiElement() {
    return myPsiElement;
  }

  public final Project getProject() {
    return myPsiElement.getProject();
  }

  public PsiElement[] getPrimaryElements() {
    return new PsiElement[]{myPsiElement};
  }

  public PsiElement[] getSecondaryElements() {
    return PsiElement.EMPTY_ARRAY;
  }

  public FindUsagesOptions getFindUsagesOptions() {
    return getFindUsagesOptions(null);
  }

  public FindUsagesOptions getFindUsagesOptions(DataContext dataContext) {
    return new FindUsagesOptions(getProject(), dataContext);
  }

  protected boolean isSearchForTextOccurrencesAvailable(PsiElement psiElement, boolean isSingleFile) {
    return false;
  }

  /** Hands each reference to the element in the options' scope to the processor; false when the processor stopped. */
  public boolean processElementUsages(PsiElement element, Processor<? super UsageInfo> processor, FindUsagesOptions options) {
    if (!options.isUsages) return true;
    return ReferencesSearch.search(element, options.searchScope, false).forEach((PsiReference reference) -> processor.process(new UsageInfo(reference)));
  }

  public AbstractFindUsagesDialog getFindUsagesDialog(boolean isSingleFile, boolean toShowInNewTab, boolean mustOpenInNewTab) {
    return new AbstractFindUsagesDialog(getProject(), getFindUsagesOptions(), toShowInNewTab, mustOpenInNewTab, isSingleFile,
                                        isSearchForTextOccurrencesAvailable(myPsiElement, isSingleFile)) {
    };
  }
}
