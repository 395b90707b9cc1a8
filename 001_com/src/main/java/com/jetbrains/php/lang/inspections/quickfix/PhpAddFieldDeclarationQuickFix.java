/*
 * Declares a missing field in the class that a member reference resolves to, using how the field
 * is used at that spot. `perform` walks up from the problem element to the enclosing
 * `MemberReference`, resolves its class, and returns an error command when `ModuleUtilCore` says
 * the project does not contain the class's file. Otherwise it runs `doFix` inside a PSI update on
 * writable copies. `doFix` passes the field name, taken from the element's text, to
 * `PhpDeclareFieldIntention.insertFieldFromUsage`. `runTemplate` is a separate static helper: it
 * opens the element's file in an editor, deletes the element's text and starts a live template at
 * that spot.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.PhpDeclareFieldIntention;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a field in the proper class, based on how this field is used in current code.
 */
public class PhpAddFieldDeclarationQuickFix extends ModCommandQuickFix {
  /**
   * Shared instance; the constructor is protected so subclasses can exist and override `doFix`.
   */
  public static final PhpAddFieldDeclarationQuickFix INSTANCE = new PhpAddFieldDeclarationQuickFix();

  protected PhpAddFieldDeclarationQuickFix() {
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("php.add.field.declaration.quick.fix.text");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement fieldNameElement = descriptor.getPsiElement();

    // The flagged element is the field name; with no enclosing member reference there is no class
    // to resolve, so the fix does nothing.
    MemberReference reference = PhpPsiUtil.getParentOfClass(fieldNameElement, false, MemberReference.class);

    if (reference == null) {
      return ModCommand.nop();
    }

    // A reference that resolves to no class also ends in a no-op rather than an error.
    PhpClass klass = PhpQuickFixBase.resolveClass(reference, true);
    if (klass == null) {
      return ModCommand.nop();
    }
    // A class whose file the project does not contain gets a user-visible error naming the class,
    // not a silent no-op.
    if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      return ModCommand.error(PhpBundle.message("the.original.class.0.does.not.belong.to.the.project.and.cannot.be.modified", klass.getName()));
    }
    // The class, the reference and the name element are all handed to doFix as writable copies
    // taken from the updater.
    return ModCommand.psiUpdate(klass,
                  (writableKlass, updater) -> doFix(updater, writableKlass, updater.getWritable(reference),
                                                    updater.getWritable(fieldNameElement)));
  }

  /**
   * The field name is the verbatim text of the name element, so for `$obj->count` the name passed
   * on is whatever text that element holds, such as `count`.
   */
  protected void doFix(@NotNull ModPsiUpdater updater,
                       @NotNull PhpClass klass,
                       @NotNull MemberReference reference,
                       @NotNull PsiElement fieldNameElement) {
    PhpDeclareFieldIntention.insertFieldFromUsage(klass, reference, fieldNameElement.getText(), updater);
  }

  /**
   * Returns without doing anything when the element has no containing file or virtual file, or
   * when no text editor can be opened for it.
   */
  public static void runTemplate(@NotNull PsiElement element, @NotNull Template template, @Nullable TemplateEditingListener listener) {
    Project project = element.getProject();
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null) {
      return;
    }
    VirtualFile vFile = psiFile.getVirtualFile();
    if (vFile == null) {
      return;
    }
    Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, vFile), true);
    if (editor != null) {
      // The range is read before the write action, so its start offset still marks where the
      // element began once its text has been deleted.
      final TextRange textRange = element.getTextRange();
      WriteAction.run(() -> {
        final Document document = editor.getDocument();
        // The element's text is removed and the caret put at its old start because `startTemplate`
        // inserts the template at the caret, so the template's output takes the element's place.
        document.deleteString(textRange.getStartOffset(), textRange.getEndOffset());
        editor.getCaretModel().moveToOffset(textRange.getStartOffset());
        TemplateManager.getInstance(project).startTemplate(editor, template, listener);
      });
    }
  }
}
