/*
 * Creates a new PHP test class file from a template, optionally filling it with one generated test
 * per selected member of the class under the caret. getDataProvider finds the caret's target
 * element, shows PhpNewTestDialog and returns null if the user cancels. createFile lets the base
 * class build the file from the confirmed dialog, then addTestMethods postprocesses the template,
 * inserts the tests and reformats the file. getOffset picks where the caret lands in the new file,
 * and update relabels the action with a default test name when a subclass supplies default test
 * info.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.actions.PhpNewBaseAction;
import com.jetbrains.php.actions.statistics.PhpNewClassUsageLogger;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import java.util.Collection;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewTestAction extends PhpNewBaseAction {
  /**
   * Name and description are bundle message pointers, so the text is looked up when needed rather
   * than at construction.
   */
  public PhpNewTestAction() {
    this(PhpBundle.messagePointer("actions.new.test.class.action.name"),
         PhpBundle.messagePointer("actions.new.test.class.action.description"),
         PhpIcons.PHP_TEST_FILE);
  }

  /**
   * Protected constructors let subclasses supply their own text, either already resolved or as
   * suppliers, and their own icon.
   */
  protected PhpNewTestAction(@NotNull @NlsActions.ActionText String actionName,
                             @NotNull @NlsActions.ActionDescription String description,
                             @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  protected PhpNewTestAction(@NotNull Supplier<String> actionName,
                             @NotNull Supplier<String> description,
                             @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  @Override
  protected @Nullable PhpNewTestDialog getDataProvider(@NotNull Project project, @NotNull PsiDirectory directory,
                                                       final @Nullable PsiFile file, final @Nullable Editor editor) {
    // The target comes from the caret, so it is null whenever there is no file or no editor.
    final PhpNamedElement targetElement = getTargetElement(file, editor);
    // The location context is null when there is no file, or when the file has no virtual file.
    final VirtualFile locationContext = file != null ? file.getVirtualFile() : null;
    final PhpTestCreateInfo defaultInfo = getDefaultTestCreateInfo(project, locationContext);
    final PhpNewTestDialog dialog = new PhpNewTestDialog(project, directory, file, defaultInfo, targetElement);
    // Returning null on cancel means no file is created and no usage is logged.
    if (!dialog.showAndGet()) {
      return null;
    }
    PhpNewClassUsageLogger.logNewTest(project, this, dialog, targetElement);
    return dialog;
  }

  private static @Nullable PhpNamedElement getTargetElement(@Nullable PsiFile sourceFile, final @Nullable Editor editor) {
    // findSourceElement maps the leaf at the caret to its enclosing source element; tryCast keeps
    // it only if it is a PhpNamedElement and otherwise yields null.
    final PsiElement element = editor != null && sourceFile != null ?
                               TestFinderHelper.findSourceElement(
                                 PsiUtilCore.getElementAtOffset(sourceFile, editor.getCaretModel().getOffset())) :
                               null;
    return ObjectUtils.tryCast(element, PhpNamedElement.class);
  }

  /**
   * This version returns null, meaning there are no defaults. Subclasses can override it; the
   * result feeds both the dialog and the label set in update.
   */
  protected @Nullable PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project, @Nullable VirtualFile locationContext) {
    return null;
  }

  @Override
  protected @Nullable PsiFile createFile(@NotNull Project project, @NotNull PhpCreateFileFromTemplateDataProvider dataProvider) {
    final PsiFile createdTestClassFile = super.createFile(project, dataProvider);
    // Tests are added only when the provider is the dialog, because only it carries the selected
    // members and test info; a null result from the base creation is returned untouched.
    if (createdTestClassFile != null && dataProvider instanceof PhpNewTestDialog) {
      addTestMethods(project, (PhpNewTestDialog)dataProvider, createdTestClassFile);
    }
    return createdTestClassFile;
  }

  /**
   * This overload, which takes no editor, yields no provider.
   */
  @Override
  protected @Nullable PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory directory, @Nullable PsiFile file) {
    return null;
  }

  private static void addTestMethods(@NotNull Project project, @NotNull PhpNewTestDialog dataProvider, @NotNull PsiFile file) {
    final Collection<PhpClassMember> members = dataProvider.getSelectedClassMembers();
    final PhpTestCreateInfo testCreateInfo = dataProvider.getSelectedTestCreateInfo();
    // Postprocessing runs whether or not members are selected. It runs in its own write command, before
    // any methods are inserted.
    if (testCreateInfo.shouldPostprocessTemplateFile()) {
      WriteCommandAction.runWriteCommandAction(
        project, PhpBundle.message("actions.new.test.class.action.description"), null, () -> testCreateInfo.postprocessTemplateFile(file));
    }
    // With no members selected, postprocessing is the only change made to the template file.
    if (members.isEmpty()) return;
    // This is the first PhpClass in the generated file; it is null if the template produced no
    // class.
    final PhpClass testClass = PsiTreeUtil.findChildOfType(file, PhpClass.class);
    WriteCommandAction.runWriteCommandAction(
      project, PhpBundle.message("actions.new.test.class.action.description"), null, () -> {
        // Each member produces test text built from the target class FQN and that member's name,
        // so two members produce two tests.
        for (PhpClassMember member : members) {
          if (testClass != null) {
            // With a class present, the text is parsed as a method and inserted together with its
            // PHPDoc comment.
            Method testMethod = PhpPsiElementFactory.createMethod(project, testCreateInfo.getTestMethodText(
              project,
              dataProvider.getTargetClassFqn(),
              member.getName()
            ));
            PhpCodeEditUtil.insertClassMemberWithPhpDoc(testClass, testMethod, testMethod.getDocComment());
          }
          else {
            // Without a class, the same text plus ";" is parsed as a statement and appended to the
            // end of the file.
            final Statement statement =
              PhpPsiElementFactory.createStatement(project,
                                                   testCreateInfo.getTestMethodText(project, dataProvider.getTargetClassFqn(),
                                                                                    member.getName()) + ";");
            file.add(statement);
          }
        }
        // A single reformat runs after all insertions and inside the same write command, so one
        // undo reverts both the insertions and the formatting.
        CodeStyleManager.getInstance(project).reformat(file);
      });
  }

  @Override
  protected int getOffset(@Nullable PsiFile file) {
    // -1 signals that there is no file to place the caret in.
    if (file == null) return -1;
    // Example: a class FooTest with setUp() gives setUp's text offset; an empty FooTest gives the
    // class's text offset; a file with no class gives 0.
    final @Nullable PhpClass firstClass = ContainerUtil.getFirstItem(PhpPsiUtil.findAllClasses((PhpFile)file));
    if (firstClass != null) {
      final @Nullable Method firstMethod = ArrayUtil.getFirstElement(firstClass.getOwnMethods());
      return firstMethod != null ? firstMethod.getTextOffset() : firstClass.getTextOffset();
    }
    return 0;
  }

  @Override
  protected boolean requestFocus() {
    return true;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    final Presentation presentation = e.getPresentation();
    // The label is changed only when the base update left the action visible.
    if (presentation.isVisible()) {
      final PsiFile sourceFile = getFile(e.getDataContext());
      // The class enclosing the caret target is looked up; it is null when there is no editor or
      // no named target.
      final PhpClass phpClass = PhpPsiUtil.getParentOfClass(
        getTargetElement(sourceFile, e.getDataContext().getData(CommonDataKeys.EDITOR)), false, PhpClass.class);
      if (phpClass != null) {
        final String className = phpClass.getName();
        final PsiFile sourceFile2 = phpClass.getContainingFile();
        final VirtualFile locationContext = sourceFile2 != null ? sourceFile2.getVirtualFile() : null;
        final PhpTestCreateInfo testCreateInfo = getDefaultTestCreateInfo(phpClass.getProject(), locationContext);
        // With the default null test info, the text stays as super.update set it.
        if (testCreateInfo != null) {
          presentation.setText(testCreateInfo.getDefaultTestName(className));
        }
      }
    }
  }

  @Override
  public boolean isDumbAware() {
    return false;
  }
}
