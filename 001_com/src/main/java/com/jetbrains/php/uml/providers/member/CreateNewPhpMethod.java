/*
 * Adds a new method to a PHP class or interface from its diagram node. prepare builds a
 * placeholder method named f and shows a method dialog over a descriptor of it. On confirmation it
 * returns a runnable, which execute runs to insert that method into the class.
 */
package com.jetbrains.php.uml.providers.member;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.IconManager;
import com.intellij.ui.PlatformIcons;
import com.intellij.uml.utils.DiagramBundle;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateNewPhpMethod extends CreateNewPhpMember {
  public CreateNewPhpMethod() {
    super(DiagramBundle.message("create.new.method.dialog.title"), IconManager.getInstance().getPlatformIcon(PlatformIcons.Method));
  }

  @Override
  public boolean isEnabledOn(PsiElement element) {
    PsiFile file = element.getContainingFile();
    // Interfaces qualify here, unlike for fields. The only other requirement is that the
    // containing file is writable.
    return file != null && file.isWritable() && element instanceof PhpClass;
  }

  @Override
  public @Nullable Runnable prepare(PsiElement element, DiagramBuilder builder) {
    if (element instanceof PhpClass) {
      PhpClass phpClass = (PhpClass)element;
      // Interfaces get a declaration without a body that ends in a semicolon, while classes get an
      // empty body, so the placeholder fits either kind of type.
      Method method = PhpPsiElementFactory
        .createMethod(element.getProject(), phpClass.isInterface() ? "public function f ();" : "public function f(){}");
      final CreateNewMethodDialog dlg = new CreateNewMethodDialog(builder.getProject(), new PhpMethodDescriptor(method), null);
      // Cancelling the dialog returns null, as does an element that is not a class.
      if (dlg.showAndGet()) {
        return () -> {
          if (FileModificationService.getInstance().prepareFileForWrite(phpClass.getContainingFile())) {
            // Inserts the same method instance the dialog's descriptor was built on. Insertion is
            // skipped when the file cannot be prepared for writing.
            PhpCodeEditUtil.insertClassMember(phpClass, method);
          }
        };
      }
    }
    return null;
  }

  @Override
  public void execute(DiagramBuilder builder, Runnable runnable, AnActionEvent e) {
    runnable.run();
  }

  @NotNull
  @Override
  public String getActionName() {
    return getTemplatePresentation().getText();
  }
}
