/*
 * Completes an overridden field. When the chosen lookup item is a Field that has a type
 * declaration, the handler may copy that type into the field declaration being typed: it inserts
 * the type after the modifier list, commits the document, and imports the classes the type refers
 * to into the enclosing use scope. After that, unless the caret is inside a PHPDoc comment, it
 * inserts " = " after a constant's name and an empty string for any other field.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import org.jetbrains.annotations.NotNull;

public class PhpOverriddenFieldInsertHandler implements InsertHandler<LookupElement> {
  /**
   * One shared instance is handed out by getInstance; the handler keeps no per-call state.
   */
  private static final PhpOverriddenFieldInsertHandler INSTANCE = new PhpOverriddenFieldInsertHandler();

  protected PhpOverriddenFieldInsertHandler() {
  }

  public static PhpOverriddenFieldInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    Object namedElement = lookupElement.getObject();
    if (namedElement instanceof Field) {
      final Editor editor = context.getEditor();
      CaretModel caretModel = editor.getCaretModel();
      final int startOffset = caretModel.getOffset();
      PsiElement position = context.getFile().findElementAt(startOffset);
      // Walks up from the caret looking for an enclosing PHPDoc comment, with GroupStatement as
      // the stop condition; a non-null result means the name is being completed inside a doc
      // comment.
      PhpDocComment phpDoc = (PhpDocComment)PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF, GroupStatement.INSTANCEOF);
      PhpTypeDeclaration typeDeclaration = ((Field)namedElement).getTypeDeclaration();
      // The element is taken at the completion start offset rather than at the caret, so it lies
      // in the declaration the user is editing and leads to its Field and fields list.
      final PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
      Field field = PhpPsiUtil.getParentOfClass(element, Field.class);
      // The parent's type is copied only when the current declaration has no type of its own, so a
      // type the user already wrote is never duplicated.
      if (typeDeclaration != null && (field == null || field.getTypeDeclaration() == null)) {
        insertDeclaredType(context, editor, typeDeclaration, element);
      }
      if (phpDoc == null) {
        PhpInsertHandlerUtil.insertStringAtCaret(editor, ((Field)namedElement).isConstant() ? " = " : "");
      }
    }
  }

  private static void insertDeclaredType(@NotNull InsertionContext context,
                                         final Editor editor,
                                         PhpTypeDeclaration typeDeclaration,
                                         PsiElement element) {
    // Without a fields list or a modifier list there is no anchor for the type, and nothing is
    // inserted.
    PhpClassFieldsList classFieldsList = PhpPsiUtil.getParentOfClass(element, PhpClassFieldsList.class);
    if (classFieldsList != null && classFieldsList.getModifierList() != null) {
      // The type text goes right after the modifiers with a leading space, e.g. "protected $x"
      // with type "?Foo" becomes "protected ?Foo $x".
      context.getDocument().insertString(classFieldsList.getModifierList().getTextRange().getEndOffset(), " " + typeDeclaration.getText());
      // The commit makes the PSI match the edited text before scopes are searched and imports are
      // added.
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(classFieldsList);
      if (scopeHolder != null) {
        PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
        // Collects the class references in the parent's type declaration so that importReferences
        // can add the matching use statements to the scope.
        referenceResolver.processElement(typeDeclaration);
        referenceResolver.importReferences(scopeHolder, classFieldsList);
      }
    }
  }
}
