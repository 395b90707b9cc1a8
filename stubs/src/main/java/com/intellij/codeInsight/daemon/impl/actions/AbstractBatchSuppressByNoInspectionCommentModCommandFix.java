// Stand-in for the platform's AbstractBatchSuppressByNoInspectionCommentModCommandFix: a fix that suppresses one
// inspection at a place by a "noinspection" comment on the place's container (a statement, a function, the file ...).
package com.intellij.codeInsight.daemon.impl.actions;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

public abstract class AbstractBatchSuppressByNoInspectionCommentModCommandFix extends ModCommandQuickFix implements SuppressQuickFix {
  private static final String NO_INSPECTION = "noinspection";

  protected final String myID;
  private final boolean myReplaceOtherSuppressionIds;
  private String myText = "";

  protected AbstractBatchSuppressByNoInspectionCommentModCommandFix(String id, boolean replaceOtherSuppressionIds) {
    myID = id;
    myReplaceOtherSuppressionIds = replaceOtherSuppressionIds;
  }

  /** Where the suppression goes for an element, or null when there is no such place. */
  public abstract PsiElement getContainer(PsiElement context);

  public String getText() {
    return myText;
  }

  protected void setText(String text) {
    myText = text;
  }

  @Override
  public String getName() {
    return getText();
  }

  @Override
  public String getFamilyName() {
    return getText();
  }

  public boolean isAvailable(Project project, PsiElement context) {
    return context.isValid() && getContainer(context) != null;
  }

  /** The comments right before the container that may already suppress inspections. */
  protected List<? extends PsiElement> getCommentsFor(PsiElement container) {
    PsiElement previous = container.getPrevSibling();
    while (previous instanceof PsiWhiteSpace) previous = previous.getPrevSibling();
    return previous instanceof PsiComment ? List.of(previous) : List.of();
  }

  /** Writes the suppression for the element at its container. */
  protected abstract void createSuppression(Project project, PsiElement element, PsiElement container) throws IncorrectOperationException;

  /** Whether the comment already names the inspection (or, when other ids are to be replaced, names any). */
  private boolean suppresses(PsiElement comment) {
    String text = comment.getText();
    int at = text.indexOf(NO_INSPECTION);
    if (at < 0) return false;
    if (myReplaceOtherSuppressionIds) return true;
    for (String id : text.substring(at + NO_INSPECTION.length()).split("[\\s,*/]+")) {
      if (id.equals(myID)) return true;
    }
    return false;
  }

  @Override
  public ModCommand perform(Project project, ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getStartElement();
    return ModCommand.psiUpdate(element, (e, updater) -> invoke(project, e));
  }

  /** Suppresses the inspection for the element's container, unless a comment there already does. */
  public void invoke(Project project, PsiElement element) {
    PsiElement container = getContainer(element);
    if (container == null) return;
    for (PsiElement comment : getCommentsFor(container)) {
      if (suppresses(comment)) return;
    }
    createSuppression(project, element, container);
  }
}
