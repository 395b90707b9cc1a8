/*
 * Adds a new field to a PHP class from its diagram node. The action is offered only on classes
 * that are not interfaces and whose file is writable. prepare asks for the field text in a dialog,
 * and on confirmation returns a runnable that execute then runs to parse and insert the field.
 */
package com.jetbrains.php.uml.providers.member;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.IconManager;
import com.intellij.ui.PlatformIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class CreateNewPhpField extends CreateNewPhpMember {
  public CreateNewPhpField() {
    super(PhpBundle.message("create.new.field.dialog.title"), IconManager.getInstance().getPlatformIcon(PlatformIcons.Field));
  }

  @Override
  public boolean isEnabledOn(PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file != null && file.isWritable() && element instanceof PhpClass && !((PhpClass)element).isInterface();
  }

  @Override
  public Runnable prepare(PsiElement element, DiagramBuilder builder) {
    if (element instanceof PhpClass) {
      PhpClass phpClass = (PhpClass)element;
      final CreateNewPhpFieldDialog dlg = new CreateNewPhpFieldDialog(builder.getProject(), phpClass);
      // Cancelling the dialog makes prepare return null instead of a runnable, and so does passing
      // an element that is not a class.
      if (dlg.showAndGet()) {
        return () -> {
          // The dialog text is read only when the runnable runs. It is wrapped in a throwaway
          // class body so the parser yields a Field, and the parent of that parsed field, not the
          // bare Field, is what gets inserted.
          Field newField = PhpPsiElementFactory.createFromText(builder.getProject(), Field.class, "class intellijrulezz {" + dlg.getNewFieldText() + "}");
          if (newField != null) {
            // Nothing is inserted when the text does not parse to a field or when the file cannot
            // be prepared for writing.
            if (FileModificationService.getInstance().prepareFileForWrite(phpClass.getContainingFile())) {
              PhpCodeEditUtil.insertClassMember(phpClass, newField.getParent());
            }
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
