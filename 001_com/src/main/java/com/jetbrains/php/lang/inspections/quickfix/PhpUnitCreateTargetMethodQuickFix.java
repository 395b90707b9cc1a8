/*
 * Adds the method that a PHPUnit test method targets to the production class under test, creating
 * that class first if needed. It reuses the parent fix's createTargetClassFile and myOnTheFly
 * flag, and overrides getActionName so the class creation is labelled as the missing-method fix.
 * applyFix walks from the problem element to the enclosing test method and its class, asks the
 * inspection for the target method name and target classes, and inserts an empty public method
 * into an existing target lacking it or into a freshly created class. generatePreview mirrors this
 * as a diff on an existing target file or as an HTML note.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.inspections.PhpUnitMissingTargetForTestInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitCreateTargetMethodQuickFix extends PhpUnitCreateTargetClassQuickFix{
  /**
   * These shadow the parent's constants of the same names, so each fix type has its own pair of
   * shared instances.
   */
  public static final PhpUnitCreateTargetMethodQuickFix ON_THE_FLY = new PhpUnitCreateTargetMethodQuickFix(true);
  public static final PhpUnitCreateTargetMethodQuickFix BATCH_MODE = new PhpUnitCreateTargetMethodQuickFix(false);

  protected PhpUnitCreateTargetMethodQuickFix(boolean onTheFly) {
    super(onTheFly);
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("php.unit.create.target.method.quick.fix.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Method testMethod = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    // Problems outside a method, or in a method without a containing class, are ignored silently.
    if (testMethod == null) {
      return;
    }
    PhpClass testClass = testMethod.getContainingClass();
    if (testClass == null) {
      return;
    }

    String targetMethodName = PhpUnitMissingTargetForTestInspection.getTargetMethodName(testMethod);
    PhpClass targetClass = getOrCreateTargetClass(project, descriptor, testClass, targetMethodName);
    // The second check matters for a freshly created class, which never went through the filter in
    // getOrCreateTargetClass.
    if (targetClass == null || targetClass.findOwnMethodByName(targetMethodName) != null) {
      return;
    }
    Method method = PhpPsiElementFactory.createMethod(project, getTargetMethodText(targetMethodName));
    // insertClassMember returns the inserted element, and that element is what gets opened in
    // on-the-fly mode.
    PsiElement element = PhpCodeEditUtil.insertClassMember(targetClass, method);
    if (myOnTheFly) {
      PhpCodeUtil.openRelatedFile(project, element);
    }
  }

  private static @NotNull String getTargetMethodText(String targetMethodName) {
    // Builds an empty public method, e.g. the name foo gives public function foo(){}.
    return "public function " + targetMethodName + "(){}";
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Method testMethod = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    if (testMethod == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    PhpClass testClass = testMethod.getContainingClass();
    if (testClass == null) {
      return IntentionPreviewInfo.EMPTY;
    }

    String targetMethodName = PhpUnitMissingTargetForTestInspection.getTargetMethodName(testMethod);
    // The preview takes the first target class even if it already has the method; with an empty
    // before text the diff shows only the method to be added.
    String targetClassFileName = PhpUnitMissingTargetForTestInspection.findTargetClasses(testClass).stream()
      .findFirst()
      .map(e -> e.getContainingFile().getName())
      .orElse(null);
    if (targetClassFileName != null) {
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, targetClassFileName, "", getTargetMethodText(targetMethodName));
    }
    // With no existing target class the preview describes a new class file holding the method.
    return new IntentionPreviewInfo.Html(PhpBundle
                                           .message("creates.new.class.method.0.in.a.separate.file",
                                                    PhpUnitTestDescriptor.getTargetClassName(testClass),
                                                    targetMethodName));
  }

  private @Nullable PhpClass getOrCreateTargetClass(@NotNull Project project,
                                                    @NotNull ProblemDescriptor descriptor,
                                                    @NotNull PhpClass testClass,
                                                    @NotNull String targetMethodName) {
    // Any existing target class without the method is reused; if every target already has it, or
    // none exists, a new class file is created through the inherited createTargetClassFile and its
    // first PhpClass is taken.
    return PhpUnitMissingTargetForTestInspection.findTargetClasses(testClass).stream()
      .filter(e -> e.findOwnMethodByName(targetMethodName) == null) // Class doesn't have a method with this name yet
      .findAny()
      .orElseGet(() -> {
        PsiFile file = createTargetClassFile(project, testClass, descriptor);
        return PsiTreeUtil.findChildOfType(file, PhpClass.class, false);
      });
  }

  @Override
  protected @NotNull @Nls String getActionName() {
    // Passed as the action name when the inherited code creates the class file for this fix.
    return PhpBundle.message("create.missing.target.method.fix");
  }
}
