package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInsight.daemon.impl.actions.AbstractBatchSuppressByNoInspectionCommentModCommandFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPhpSuppressFix extends AbstractBatchSuppressByNoInspectionCommentModCommandFix {

  public AbstractPhpSuppressFix(@NotNull String id, boolean replaceOtherSuppressionIds) {
    super(id, replaceOtherSuppressionIds);
  }

  @Override
  protected List<? extends PsiElement> getCommentsFor(@NotNull PsiElement container) {
    return PhpSuppressionUtil.getPhpDocComments(container);
  }

  @Override
  protected void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container)
    throws IncorrectOperationException {
    PsiComment comment = PhpPsiElementFactory.createFromText(project, PsiComment.class, "/** " + getSuppressionTagText() + " */");
    assert comment != null;
    // When a named element already has a doc comment, that comment becomes the anchor, so the new
    // comment goes above it rather than between the doc comment and the element.
    if (container instanceof PhpNamedElement) {
      PhpDocComment docComment = ((PhpNamedElement) container).getDocComment();
      if (docComment != null) {
        container = docComment;
      }
    }
    // A file has no parent to insert before, so the comment goes after the first child of the
    // file's first child.
    if (container instanceof PhpFile) {
      container = container.getFirstChild();
      container.addAfter(comment, container.getFirstChild());
      return;
    }
    PsiElement parent = container.getParent();
    // With no parent, or with a directory as parent, nothing is inserted and the method returns
    // without error.
    if (parent == null || parent instanceof PsiDirectory) {
      return;
    }
    parent.addBefore(comment, container);
  }

  protected @NotNull String getSuppressionTagText() {
    return "@noinspection " + myID;
  }
}
