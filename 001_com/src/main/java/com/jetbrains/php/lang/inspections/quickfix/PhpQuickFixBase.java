/*
 * Shared base for PHP quick fixes, with helpers to resolve the class a member reference targets,
 * check that a class can be edited, and report failures. resolveClasses takes the global type of
 * the reference's class part and unwraps aliases. It special-cases $this inside an anonymous
 * class, looks the names up in PhpIndex and narrows the result with extendedResolve2.
 * resolveClassWithErrorReporting and resolveClass are built on it. showErrorMessage throws
 * PhpErrorHintException in unit-test mode; otherwise it shows an editor hint or a dialog later
 * through invokeLater.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpQuickFixBase implements LocalQuickFix {

  @Nullable
  private static Collection<PhpClass> resolveClasses(@NotNull MemberReference reference, boolean classesOnly) {
    final Project project = reference.getProject();
    final PhpIndex index = PhpIndex.getInstance(project);
    final PhpExpression classReference = reference.getClassReference();
    // The type is made global and alias-unwrapped, so the loop below sees fully qualified class
    // names.
    final PhpType type = PhpHierarchyChecksInspection.unwrapAlias(new PhpType().add(classReference).global(project), project);

    // resolving of anonymous class like "new class { }"
    if (PhpType.isAnonymousClass((String)ContainerUtil.getOnlyItem(type.getTypes())) && PhpLangUtil.isThisReference(classReference)) {
      // Returns the class that contains the reference as a one-item list, or an empty list when
      // there is none, bypassing the index.
      return ContainerUtil.createMaybeSingletonList(PhpClassImpl.getContainingClass(reference));
    }
    // classesOnly chooses between class-only lookup and lookup of any named element; select then
    // keeps only PhpClass instances either way.
    final List<PhpClass> classes = StreamEx.of(type.getTypes()).flatMap(
      fqn -> classesOnly ? index.getClassesByFQN(fqn).stream() : index.getAnyByFQN(fqn).stream()
    ).select(PhpClass.class).toList();
    // The result can be null; both callers treat null as unresolved.
    return PhpReferenceImpl.extendedResolve2(reference, classes);
  }

  @Nullable
  public static PhpClass resolveClassWithErrorReporting(@NotNull Project project, @Nullable final MemberReference reference, boolean classesOnly) {
    if (reference == null) {
      showErrorMessage(project, PhpBundle.message("quickfix.cannot.find.class.reference"), null);
    }
    else {
      final Collection<PhpClass> classes = resolveClasses(reference, classesOnly);
      // In intention preview, no message is shown and the first candidate is returned even if
      // several resolved; an empty collection yields null here.
      if (classes != null && IntentionPreviewUtils.isPreviewElement(reference)) {
        return ContainerUtil.getFirstItem(classes);
      }
      else if (classes == null || classes.isEmpty()) {
        showErrorMessage(project, PhpBundle.message("quickfix.cannot.find.target.class", reference.getText()), reference);
      }
      else if (classes.size() > 1) {
        // Only the first class's FQN is named in the ambiguity message, presented without the
        // leading backslash.
        final String fqn = PhpLangUtil.toPresentableFQN(StringUtil.notNullize(classes.iterator().next().getFQN()));
        showErrorMessage(project, PhpBundle.message("quickfix.multiple.target.class.resolve", fqn), reference);
      }
      else {
        return classes.iterator().next();
      }
    }
    // Reached after every reported error, so callers get null only once the user has been told
    // why.
    return null;
  }

  @Nullable
  public static PhpClass resolveClass(@Nullable MemberReference reference, boolean classesOnly) {
    if (reference == null) return null;
    // Gives a class only when resolution yields exactly one; ambiguity returns null silently,
    // unlike the reporting variant.
    return ContainerUtil.getOnlyItem(resolveClasses(reference, classesOnly));
  }

  /**
   * Returns null when the class may be modified, otherwise the hint text for the first failed
   * check, in the order missing, read-only, outside the project.
   */
  protected static @NlsContexts.HintText String validateClass(@NotNull Project project, @Nullable PhpClass clazz) {
    if (clazz == null) {
      return PhpBundle.message("hint.text.can.not.find.target.class.for.modification");
    }
    if (!CommonRefactoringUtil.checkReadOnlyStatus(clazz)) {
      return PhpBundle.message("hint.text.target.class.not.writable", clazz.getName());
    }
    if (!ModuleUtilCore.projectContainsFile(project, clazz.getContainingFile().getVirtualFile(), false)) {
      return PhpBundle.message("hint.text.target.class.does.not.belong.to.project.can.not.be.modified", clazz.getName());
    }
    return null;
  }

  /**
   * The editor is looked up now, but the UI runs later; a null root pane means the editor is not
   * on screen, so a dialog is used instead.
   */
  protected void showIsInDumpModeMessage(@NotNull Project project, @Nullable PsiElement element) {
    final String message = PhpBundle.message("quickfix.is.not.available.in.dump.mode", getName());
    final Editor editor = element == null ? null : PsiEditorUtil.findEditor(element);
    ApplicationManager.getApplication().invokeLater(() -> {
      if (editor != null && editor.getComponent().getRootPane() != null) {
        HintManager.getInstance().showErrorHint(editor, message);
      }
      else {
        Messages.showMessageDialog(project, message, PhpBundle.message("fix.not.available"), Messages.getWarningIcon());
      }
    });
  }

  public static void showErrorMessage(@NotNull Project project,
                                      @NotNull @NlsContexts.HintText @NlsContexts.DialogMessage String message,
                                      @Nullable PsiElement element) {
    // In unit-test mode the message surfaces as an exception instead of UI, and no hint or dialog
    // is scheduled.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      throw new PhpErrorHintException(message);
    }
    final Editor editor = element == null ? null : PsiEditorUtil.findEditor(element);
    ApplicationManager.getApplication().invokeLater(() -> {
      if (editor != null && editor.getComponent().getRootPane() != null) {
        HintManager.getInstance().showErrorHint(editor, message);
      }
      else {
        Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
      }
    });
  }

  /**
   * Makes the file writable; reports success without asking when no write-intent lock is held.
   */
  public static boolean ensureFileWritableInQuickFix(Project project, VirtualFile file) {
    if (!ApplicationManager.getApplication().isWriteIntentLockAcquired()) return true;
    return ReadonlyStatusHandler.ensureFilesWritable(project, file);
  }

  /**
   * Unchecked exception that carries only the user-facing message text.
   */
  public static class PhpErrorHintException extends RuntimeException {
    public PhpErrorHintException(String message) {
      super(message);
    }
  }
}
