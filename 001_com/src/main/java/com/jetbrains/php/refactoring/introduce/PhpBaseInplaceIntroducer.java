/*
 * Adapts the platform's in-place introduce machinery to PHP refactorings. The constructor hands
 * the context's physical element and its occurrences, logical element included, to the base class.
 * runRefactoring delegates the actual edit to the handler inside a write action, then adopts the
 * context the handler returns and records the file holding the introduced element.
 * restoreElementFromMarker later uses that file to find elements again by offset. Most base-class
 * hooks are left empty or return null, so subclasses mainly supply names through suggestNames.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseInplaceIntroducer<V extends PhpNamedElement, S extends PhpIntroduceBaseSettings> extends AbstractInplaceIntroducer<V, PsiElement> {
  protected PhpIntroduceContext myContext;
  protected final S mySettings;
  /**
   * Performs the edit in runRefactoring and supplies the refactoring name passed to the base class
   * as the title.
   */
  private final PhpIntroduceBaseHandler<S, ?> myIntroduceHandler;
  /**
   * Stays null until runRefactoring succeeds, so restoreElementFromMarker returns null before
   * then.
   */
  private PsiFile myFile;

  public PhpBaseInplaceIntroducer(@NotNull PhpIntroduceBaseHandler<S, ?> handler, @NotNull PhpIntroduceContext context, @NotNull S settings) {
    // The null argument is the local variable slot; getVariable below also answers null.
    super(context.getProject(), context.getEditor(), context.getPhysicalElement(), null, context.getOccurrencesWithLogicalElement(),
          handler.getRefactoringName(), PhpFileType.INSTANCE);
    myIntroduceHandler = handler;
    myContext = context;
    mySettings = settings;
  }


  @NotNull
  protected PhpIntroduceBaseHandler.PhpIntroduceResult runRefactoring() {
    // The edit and the document unblocking run in one write action; the lambda yields null when
    // the handler produced no result.
    PhpIntroduceBaseHandler.PhpIntroduceResult introduceResult = WriteAction.compute(
      () -> {
        PhpIntroduceBaseHandler.PhpIntroduceResult result = myIntroduceHandler.doRefactoring(myContext, mySettings);
        if (result == null) return null;

        // Flushes postponed PSI operations so the editor document is unblocked before the in-place
        // editing continues on it.
        PsiDocumentManager.getInstance(myContext.getProject()).doPostponedOperationsAndUnblockDocument(myContext.getEditor().getDocument());

        return result;
      });
    // A null from the handler reaches this point as null and trips the assertion when assertions
    // are enabled.
    assert introduceResult != null : "failed to run refactoring";

    // The handler may return a different context; later calls must use the post-edit one.
    myContext = introduceResult.getContext();
    PsiElement element = introduceResult.getIntroducedElement();
    // Null here means the introduced element could not be found after the edit.
    assert element != null : "smart pointer didn't survive";

    // Kept so markers can be resolved against the edited file.
    myFile = element.getContainingFile();
    return introduceResult;
  }

  protected String getActionName() {
    return myTitle;
  }

  @Override
  protected abstract String @NotNull [] suggestNames(boolean replaceAll, @Nullable V localVariable);

  protected void performIntroduce() {
  }

  public boolean isReplaceAllOccurrences() {
    // Every choice except NO counts as replacing all, including any other choice object such as
    // the without-side-effects one.
    return mySettings.getReplaceChoice() != OccurrencesChooser.ReplaceChoice.NO;
  }

  /**
   * Left empty: the replace choice is read from mySettings, not stored here.
   */
  public void setReplaceAllOccurrences(boolean allOccurrences) {

  }

  @Nullable
  protected JComponent getComponent() {
    return null;
  }

  @Override
  protected void saveSettings(@NotNull V variable) {
  }

  @Override
  @Nullable
  protected V getVariable() {
    return null;
  }

  @Override
  public PsiElement restoreExpression(@NotNull PsiFile containingFile, @NotNull V variable, @NotNull RangeMarker marker, @Nullable String exprText) {
    return null;
  }

  @Override
  protected void restoreState(@NotNull V psiField) {
  }

  @Nullable
  @Override
  protected PsiElement checkLocalScope() {
    // The local scope is the whole file that contains the element being renamed.
    return myElementToRename.getContainingFile();
  }

  @Override
  protected void addReferenceAtCaret(Collection<? super PsiReference> refs) {
  }

  @Override
  protected void collectAdditionalElementsToRename(@NotNull List<? super Pair<PsiElement, TextRange>> stringUsages) {
  }

  @Nullable
  protected <T extends PsiElement> T restoreElementFromMarker(@NotNull RangeMarker marker, @NotNull Class<T> elementClass) {
    // If the file was invalidated by later edits, nothing is resolved and null is returned.
    if (myFile != null && myFile.isValid()) {
      PsiElement element = myFile.findElementAt(marker.getStartOffset());
      // Takes the leaf at the marker's start offset and walks up from it to an element of the
      // requested class.
      return PhpPsiUtil.getParentOfClass(element, elementClass);
    }
    return null;
  }
}
