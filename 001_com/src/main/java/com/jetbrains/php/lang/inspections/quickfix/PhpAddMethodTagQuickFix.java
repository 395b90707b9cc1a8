/*
 * Quick fix that documents a missing method as an `@method` PHPDoc tag on the resolved class
 * instead of declaring a real method. `applyFix` first validates the target class through
 * `PhpAddMethodDeclarationQuickFix.findClassWithValidation`, then wraps the inherited fix in its
 * own write action, which is why `startInWriteAction` returns false. The overrides `getOwner`,
 * `getDocComment` and `getTag` supply the owning class, its doc comment (created when absent) and
 * the new tag element. `createTagText` builds the tag text shared by `getTag` and the preview, so
 * the preview shows the same tag the fix inserts.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAddMethodTagQuickFix extends PhpAddTagBaseQuickFix<PhpClass> implements LowPriorityAction {
  /**
   * Single shared instance; the constructor is private.
   */
  public static final PhpAddMethodTagQuickFix INSTANCE = new PhpAddMethodTagQuickFix();

  private PhpAddMethodTagQuickFix() {
  }

  @Override
  protected @NotNull String getTagName() {
    return "@method";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    MemberReference memberReference = PhpPsiUtil.getParentOfClass(element, MemberReference.class);
    if (memberReference == null) return;
    // Validation happens before any write action starts, and the inherited fix runs only when it
    // yields a class.
    if (PhpAddMethodDeclarationQuickFix.findClassWithValidation(project, element, memberReference) == null) return;
    // Needed because `startInWriteAction` is false, so no write action surrounds this method.
    WriteAction.run(() -> super.applyFix(project, descriptor));
  }
  
  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    PsiElement element = previewDescriptor.getPsiElement();
    MemberReference memberReference = PhpPsiUtil.getParentOfClass(element, MemberReference.class);
    if (memberReference == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    PhpClass clazz = PhpAddMethodDeclarationQuickFix.findClassWithValidation(project, element, memberReference);
    if (clazz == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    String addedTag = createTagText(project, clazz, element);
    // The preview is a diff from empty text to the generated tag, labeled with the class's file
    // name; it shows the tag alone, not where it lands in the file.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, clazz.getContainingFile().getName(), "", addedTag);
  }

  @Override
  public @NotNull PhpClass getOwner(@NotNull PsiElement element) {
    return findClass(element);
  }

  @Override
  protected @NotNull PhpDocComment getDocComment(@NotNull PsiElement element) {
    PhpClass phpClass = findClass(element);
    // `applyFix` has already resolved this class before the inherited fix runs, which the
    // assertion relies on.
    assert phpClass != null;
    PhpDocComment docComment = phpClass.getDocComment();
    if (docComment == null) {
      docComment = PhpPsiElementFactory.createPhpPsiFromText(element.getProject(), PhpDocComment.class, "/**\n */");
      docComment = (PhpDocComment)phpClass.getParent().addBefore(docComment, phpClass);
    }
    return docComment;
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  private static @Nullable PhpClass findClass(@NotNull PsiElement element) {
    return PhpQuickFixBase.resolveClass(PhpPsiUtil.getParentOfClass(element, MemberReference.class), false);
  }

  @Override
  public @NotNull PsiElement getTag(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PsiElement element) {
    // The text is a whole doc comment so that it parses; the factory then yields the
    // `PhpDocMethodTag` element inside it.
    PhpPsiElement tag =
      PhpPsiElementFactory.createPhpPsiFromText(project, PhpDocMethodTag.class, createTagText(project, phpClass, element));
    return tag;
  }

  private static @NotNull String createTagText(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PsiElement element) {
    StringBuilder builder = new StringBuilder("/**\n * @method ");
    MemberReference memberReference = PhpPsiUtil.getParentOfClass(element, MemberReference.class);
    assert memberReference != null;
    if (memberReference.getReferenceType().isStatic()) {
      builder.append("static ");
    }
    builder.append(element.getText());
    Collection<PhpParameterInfo> infos = PhpAddMethodDeclarationQuickFix.getParametersInfos(memberReference);
    builder.append(PhpAddMethodDeclarationQuickFix.makeParameterList(project, infos, phpClass, true, true));
    builder.append("\n */");
    return builder.toString();
  }
}
