/*
 * Completes a PHP function reference by adding or skipping call parentheses, possibly adding a
 * semicolon, placing the caret and opening parameter info. handleInsert reads the caret context
 * first: the enclosing statement class, whether the caret is in a use list, and whether it is in a
 * doc comment. It then runs the superclass import step and only afterwards edits parentheses.
 * Subclasses can change the flow through shouldProcessReferenceImport, shouldInsertParens and
 * getFunction. The protected constructor permits subclasses, while getInstance returns one shared
 * instance.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.PhpSmartFunctionParametersLookupElement;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionInsertHandler extends PhpReferenceInsertHandler {

  protected PhpFunctionInsertHandler() {
  }

  /**
   * Holds no per-insertion state, so one instance serves every completion.
   */
  private static final PhpFunctionInsertHandler INSTANCE = new PhpFunctionInsertHandler();

  public static PhpFunctionInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    Editor editor = context.getEditor();
    // When '(' accepted the item, the typed character is dropped so that the only parentheses are
    // the ones this handler inserts or skips over.
    if (context.getCompletionChar() == '(') {
      context.setAddCompletionChar(false);
    }

    if (lookupElement instanceof PhpLookupElement) {
      final PsiFile file = context.getFile();
      // Offset minus one selects the token just before the caret, which is the end of the inserted
      // name.
      PsiElement referenceAtCaret = file.findElementAt(editor.getCaretModel().getOffset() - 1);
      // Compares exact classes, so only a plain StatementImpl counts, not a subclass of it; a null
      // result gives false.
      final boolean inSimpleStatement = getParentStatementClass(referenceAtCaret) == StatementImpl.class;
      // A null use list means the reference is not inside a use declaration; inside one, no
      // parentheses, caret moves or tab-out scope are added.
      final boolean notInUse = PhpUseImpl.getUseList(referenceAtCaret) == null;

      final PhpNamedElement namedElement = ((PhpLookupElement)lookupElement).getNamedElement();
      final Function function = getFunction(editor, namedElement);
      final PhpType functionType = function != null ? function.getType() : null;

      // Subclasses can switch off the superclass import step; by default it always runs.
      if (shouldProcessReferenceImport()) {
        super.handleInsert(context, lookupElement);
      }

      if (notInUse) {
        boolean notInDocComment =
          PhpPsiUtil.getParentByCondition(referenceAtCaret, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) == null;
        // The caret goes into the argument list only for a resolved function, outside doc
        // comments, that declares parameters; a zero-parameter function leaves the caret after
        // "()".
        boolean shouldMoveInsideFunctionArgumentsList = function != null &&
                                                        notInDocComment &&
                                                        function.getParameters().length > 0;

        // Existing parentheses are reused: for "()" the caret jumps past both; for "(" followed by
        // other text, such as existing arguments, it moves just past "(" and shows parameter info.
        if (PhpInsertHandlerUtil.isStringAtCaret(editor, "(")) {
          if (PhpInsertHandlerUtil.isStringAtCaret(editor, "()")) {
            PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, 2);

            possiblyInsertTrailingSemicolon(context, functionType, notInDocComment, inSimpleStatement, shouldMoveInsideFunctionArgumentsList);
          }
          else {
            PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, 1);
            showParameterInfo(editor);
          }
        }
        else {
          // Subclass hook; returning false ends the insertion here, so no tab-out scope is
          // registered.
          if (!shouldInsertParens(file, function)) {
            return;
          }

          insertParenthesesCodeStyleAware(file, editor, function);

          // The semicolon is handled before the caret is stepped back, and the flag passed on is
          // the negation of whether the caret will enter the argument list.
          possiblyInsertTrailingSemicolon(context, functionType, notInDocComment, inSimpleStatement, shouldMoveInsideFunctionArgumentsList);

          if (shouldMoveInsideFunctionArgumentsList) {
            // Moves the caret one character left, which puts it between the parentheses when it
            // sits just after them.
            PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, -1);
            showParameterInfo(editor);
            // With smart parameter completion enabled, a live template built from this function's
            // parameters starts at the caret.
            if (PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion()) {
              TemplateImpl template = PhpSmartFunctionParametersLookupElement.getTemplate(function);
              TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), template);
            }
          }
        }

        // Registers an empty scope at the caret so Tab can step out of it; both the reuse branch
        // and the insert branch reach this.
        TabOutScopesTracker.getInstance().registerEmptyScopeAtCaret(editor);
      }
    }
  }

  /**
   * Hook for subclasses; the default of true keeps the superclass reference import.
   */
  protected boolean shouldProcessReferenceImport() {
    return true;
  }

  private static void possiblyInsertTrailingSemicolon(@NotNull InsertionContext context, @Nullable PhpType functionType, boolean notInDocComment, boolean inSimpleStatement, boolean shouldMoveInsideFunctionArgumentsList) {
    if (notInDocComment) {
      // A semicolon is added only in a plain statement whose function type equals exactly never or
      // void. For example, a bare call to a void function gets ';', but a call to a function typed
      // int does not.
      if (inSimpleStatement && (PhpType.NEVER.equals(functionType) || PhpType.VOID.equals(functionType))) {
        PhpReturnKeywordInsertHandler.insertSemicolonAtCaret(context, !shouldMoveInsideFunctionArgumentsList);
      }
    }
  }

  /**
   * Returns the runtime class of the statement found from the token's parent, or null when the
   * token is null or no statement is found.
   */
  private static Class getParentStatementClass(PsiElement referenceAtCaret) {
    PsiElement parent = referenceAtCaret != null ? referenceAtCaret.getParent() : null;
    parent = PhpPsiUtil.getParentByCondition(parent, Statement.INSTANCEOF, PhpExpression.INSTANCEOF);
    return parent != null ? parent.getClass() : null;
  }

  /**
   * Chooses "()" or " ()" from code style. The constructor handler never gets a space. A global
   * "array" follows the array-initializer brace setting. Other global names in SPECIAL_REFERENCES
   * get no space, and any other name follows the method-call parentheses setting.
   */
  private void insertParenthesesCodeStyleAware(@NotNull PsiFile file, @NotNull Editor editor, @Nullable Function function) {
    boolean space = false;
    if (!(this instanceof PhpClassConstructorInsertHandler)) {
      String name = function != null ? function.getName() : "";
      String namespaceName = function != null ? function.getNamespaceName() : "";
      boolean global = PhpLangUtil.isFqn(namespaceName) && PhpLangUtil.isGlobalNamespaceFQN(namespaceName);
      boolean array = global && PhpLangUtil.equalsFunctionNames("array", name);
      if (array || !global || !SPECIAL_REFERENCES.contains(name)) {
        CommonCodeStyleSettings settings = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE);
        space = array ? settings.SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE : settings.SPACE_BEFORE_METHOD_CALL_PARENTHESES;
      }
    }
    PhpInsertHandlerUtil.insertStringAtCaret(editor, space ? " ()" : "()");
  }

  @Nullable
  protected Function getFunction(Editor editor, PhpNamedElement namedElement) {
    Function function = null;
    if (namedElement instanceof Function) {
      function = (Function)namedElement;
    }
    else if (namedElement instanceof PhpUse && PhpUseImpl.isOfFunction((PhpUse)namedElement)) {
      final PhpReference targetReference = ((PhpUse)namedElement).getTargetReference();
      if (targetReference != null) {
        PsiElement target = targetReference.resolve();
        if (target instanceof Function) {
          function = (Function)target;
        }
      }
    }

    return function;
  }

  /**
   * Hook for subclasses; the default always inserts parentheses.
   */
  protected boolean shouldInsertParens(@NotNull PsiFile file, @Nullable Function function) {
    return true;
  }

  /**
   * Requests the parameter-info popup through the auto-popup controller; the editor must belong to
   * a project, as the assertion checks.
   */
  public static void showParameterInfo(Editor editor) {
    final Project project = editor.getProject();
    assert project != null;
    AutoPopupController.getInstance(project).autoPopupParameterInfo(editor, null);
  }
}
