/*
 * Finds references to a PHP method by checking candidate offsets in files. processQuery accepts
 * only a search target that is a Method and that the subclass approves in isMethodToSearch, then
 * hands it to the inherited process. That calls processReferences once per candidate offset.
 * processReferences climbs from the leaf at that offset through the ancestors that match
 * getReferenceCondition and passes each matching reference to the consumer.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpMethodReferenceAtOffsetSearcher extends PhpReferenceAtOffsetSearcher<Method> {
  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    // tryCast yields null when the search target is not a Method, so such searches are ignored
    // here.
    Method methodToSearch = ObjectUtils.tryCast(parameters.getElementToSearch(), Method.class);
    // isMethodToSearch may inspect PSI, so it runs inside a read action; the search itself is not
    // started otherwise.
    if (methodToSearch != null && ReadAction.compute(() -> isMethodToSearch(methodToSearch)) ) {
      process(parameters, consumer, methodToSearch);
    }
  }

  protected abstract boolean isMethodToSearch(@NotNull Method method);

  @Override
  protected boolean processReferences(int offset,
                                    Method elementToSearch,
                                    Processor<? super PsiReference> consumer,
                                    PsiFile psiFile) {
    // The last argument is false, so the leaf only has to cover the offset, not start exactly at
    // it.
    LeafPsiElement referenceIdentifier = PsiTreeUtil.findElementOfClassAtOffset(psiFile,
                                                                                offset,
                                                                                LeafPsiElement.class, false);

    // Climbs from the leaf to the nearest element matching the subclass condition;
    // Statement.INSTANCEOF is passed as the condition that bounds the climb.
    PsiElement referenceHolder = PhpPsiUtil.getParentByCondition(referenceIdentifier, false, getReferenceCondition(), Statement.INSTANCEOF);
    // Every matching ancestor is checked in turn, so nested holders around one offset can each
    // report a reference.
    while (referenceHolder != null) {
      // A holder that is not itself a reference contributes only its first reference; a holder
      // with none is skipped.
      PsiReference reference = referenceHolder instanceof PsiReference ? (PsiReference) referenceHolder :
                               ArrayUtil.getFirstElement(referenceHolder.getReferences());

      if (reference != null
          && isReferenceTo(reference, elementToSearch)
          && !consumer.process(reference)) {
        // Returning false tells the caller to stop, which ends the whole search, not just this
        // offset.
        return false;
      }

      referenceHolder = PhpPsiUtil.getParentByCondition(referenceHolder, getReferenceCondition(), Statement.INSTANCEOF);
    }

    return true;
  }

  /**
   * Hook for subclasses to change the match test; by default the reference's own resolution
   * decides.
   */
  protected boolean isReferenceTo(@NotNull PsiReference reference, @NotNull Method elementToSearch) {
    return reference.isReferenceTo(elementToSearch);
  }

  @NotNull
  protected abstract Condition<? super PsiElement> getReferenceCondition();

}
