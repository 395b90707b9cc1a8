/*
 * Adds a PHP constructor to the class at the caret. The action accepts only PHP files and defers
 * to a nested handler, which is enabled only for classes that are neither interfaces nor enums. On
 * invoke, the handler stops with a hint if the class's own methods already include __construct.
 * Otherwise it lets the user pick fields, builds the constructor with PhpConstructorGenerator, and
 * inserts it and its optional doc comment in one write action. Error hints are suppressed in
 * headless runs.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpGenerateConstructorAction extends CodeInsightAction {
  /**
   * One static handler instance serves every instance of this action.
   */
  private static final LanguageCodeInsightActionHandler HANDLER = new PhpGenerateConstructorHandler();

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // The language check runs first, so the handler's class lookup only ever sees PHP files.
    if (!psiFile.getLanguage().is(PhpLanguage.INSTANCE)) return false;
    return HANDLER.isValidFor(editor, psiFile);
  }

  @NotNull
  @Override
  protected CodeInsightActionHandler getHandler() {
    return HANDLER;
  }

  private static class PhpGenerateConstructorHandler extends PhpGenerateFieldAccessorHandlerBase {
    @Override
    public boolean isValidFor(Editor editor, PsiFile file) {
      PhpClass aClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
      return aClass != null && !aClass.isInterface() && !aClass.isEnum();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
      final PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, psiFile);

      // A missing class or a non-PhpFile quietly ends the action without a hint.
      if (phpClass == null || !(psiFile instanceof PhpFile)) {
        return;
      }

      if (alreadyHasConstructor(phpClass)) {
        // Hints need a UI, so headless runs such as tests skip them and just return.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          HintManager.getInstance().showErrorHint(editor, getErrorMessage());
        }
      }
      else {
        final PhpNamedElementNode[] allFieldsNodes = collectFields(phpClass);
        final List<Field> selectedFields = new ArrayList<>();

        // With no selectable fields the chooser is skipped, and a constructor with an empty field
        // list is generated.
        if (allFieldsNodes.length > 0) {
          PhpNamedElementNode[] fieldsToAddToConstructor = chooseMembers(allFieldsNodes, true, psiFile.getProject());
          // A null result means the chooser was cancelled, so nothing is generated.
          if (fieldsToAddToConstructor == null) {
            return;
          }
          else {
            for (PhpNamedElementNode node : fieldsToAddToConstructor) {
              final PsiElement psi = node.getPsiElement();
              // Only nodes backed by a Field are kept; any other element type is dropped.
              if (psi instanceof Field) {
                selectedFields.add((Field)psi);
              }
            }
          }
        }

        try {
          final Pair<PhpDocComment, Method> constructor =
            new PhpConstructorGenerator(phpClass)
              .withFields(selectedFields)
              .createConstructor();

          // The generator may return no pair or no method; in that case nothing is inserted.
          if (constructor != null && constructor.second != null) {
            ApplicationManager.getApplication().runWriteAction(() -> {
              // The method is inserted first because addBefore needs it as an anchor inside the
              // class. The caret moves to the method, not the doc comment.
              final PsiElement inserted = PhpCodeEditUtil.insertClassMember(phpClass, constructor.second);
              editor.getCaretModel().moveToOffset(inserted.getTextOffset());
              if (constructor.first != null) {
                phpClass.addBefore(constructor.first, inserted);
              }
            });
          }
        }
        catch (PhpInvalidTemplateException e) {
          // Template errors from the generator are reported as hints rather than propagated.
          if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
            HintManager.getInstance().showErrorHint(editor, e.getMessage());
          }
        }
      }
    }

    @Override
    protected PhpAccessorMethodData[] createAccessors(PhpClass phpClass, PsiElement field) {
      // This handler adds no accessors and returns an empty array.
      return new PhpAccessorMethodData[0];
    }

    @Override
    protected boolean isSelectable(PhpClass phpClass, Field field) {
      // For example, a static field is excluded, and so is a field whose containing class is a
      // parent rather than this class.
      return !field.getModifier().isStatic() && field.getContainingClass() == phpClass;
    }

    @Nls
    @Override
    protected String getErrorMessage() {
      return PhpBundle.message("constructor.already.exists");
    }

    @Override
    protected boolean containsSetters() {
      // Returns false, since this handler generates no setters.
      return false;
    }

    private static boolean alreadyHasConstructor(final PhpClass phpClass) {
      // Only methods the class declares itself are checked, so an inherited constructor does not
      // block generation.
      for (Method method : phpClass.getOwnMethods()) {
        if ("__construct".equals(method.getName())) {
          return true;
        }
      }
      return false;
    }
  }
}
