/*
 * Completes an overridden or implemented method after its name has been typed. For a valid Method
 * lookup item, it builds the overriding method text for the target class and inserts only the part
 * from the first "(" at the caret. There are three shapes: a signature alone inside a PHPDoc
 * comment, a signature ending in ";" in an interface, and a signature with a body otherwise. The
 * inserted range is then reformatted, and the classes used by the parameters and return type are
 * imported into the scope that holds the new method. The handler returns early on a stale method,
 * when no target class is found, when the method at the caret already has a body, or when the text
 * has no "(".
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.actions.generation.PhpOverrideImplementMethodsHandlerBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.classes.PhpIncorrectMagicMethodSignatureInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpOverriddenMethodInsertHandler implements InsertHandler<LookupElement> {
  private static final PhpOverriddenMethodInsertHandler INSTANCE = new PhpOverriddenMethodInsertHandler();

  protected PhpOverriddenMethodInsertHandler() {
  }

  public static PhpOverriddenMethodInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    final Object element = lookupElement.getObject();

    if (element instanceof Method) {
      final Method methodToCopy = (Method)element;
      // A lookup object can outlive its PSI; an invalid method cannot be used to build text from.
      if (!methodToCopy.isValid()) {
        return;
      }
      final PsiFile file = context.getFile();
      final Editor editor = context.getEditor();
      int startOffset = editor.getCaretModel().getOffset();
      PsiElement position = file.findElementAt(startOffset);
      PhpDocComment phpDoc = (PhpDocComment)PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF, GroupStatement.INSTANCEOF);
      PhpClass phpClass = getTargetClass(file, editor, phpDoc);
      if (phpClass == null) {
        return;
      }

      // If the caret is already in a method that has a GroupStatement body, that body was written
      // earlier, so nothing is generated.
      PsiElement method = PhpPsiUtil.getParentByCondition(position, Method.INSTANCEOF, GroupStatement.INSTANCEOF);
      PsiElement statementList = PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF);

      // the method already has a body
      if (statementList != null) {
        return;
      }

      // The generated text starts with "(", so also typing the completion char would produce "((".
      if (context.getCompletionChar() == '(') {
        //do not add '(' on completion again
        context.setAddCompletionChar(false);
      }

      final String methodDefinitionString;
      // Magic methods for which types should not be generated get a signature without type
      // declarations; every other method gets the full overriding text.
      if (!PhpIncorrectMagicMethodSignatureInspection.shouldGenerateTypesForMagicMethod(context.getProject(), methodToCopy)) {
        // signature without type declarations
        methodDefinitionString = PhpCodeUtil.createOverridingMethodTextWithoutTypeDeclarations(methodToCopy, null, PhpDocCreationOption.NONE, false);
      }
      else {
        methodDefinitionString = PhpCodeUtil.createOverridingMethodText(phpClass, methodToCopy, null, PhpDocCreationOption.NONE, phpDoc, false);
      }

      // The method name is already in the editor, so only the part from the first "(" is used,
      // e.g. "public function foo(int $a): void {...}" yields "(int $a): void {...}".
      int signatureStart = methodDefinitionString.indexOf("(");
      if (signatureStart < 0) {
        return;
      }
      final String textToInsert;
      if (phpDoc != null) {
        // Inside a doc comment only the signature is wanted: the text up to "{" trimmed, e.g.
        // "(int $a): void".
        textToInsert = methodDefinitionString.substring(signatureStart, methodDefinitionString.indexOf("{")).trim();
      }
      else if (phpClass.isInterface()) {
        // Interface methods have no body, so the signature is ended with ";", e.g. "(int $a):
        // void;".
        textToInsert = methodDefinitionString.substring(signatureStart, methodDefinitionString.indexOf("{")).trim() + ";";
      }
      else {
        textToInsert = methodDefinitionString.substring(signatureStart);
      }

      // An empty marker at the caret that is greedy to the right grows over the inserted text, so
      // its end tracks where the insertion ends.
      final RangeMarker marker = editor.getDocument().createRangeMarker(startOffset, startOffset);
      marker.setGreedyToRight(true); // because we generate the text on the right side
      PhpInsertHandlerUtil.insertStringAtCaret(editor, textToInsert);
      final Project project = context.getProject();
      // The reformat covers the marker range plus one character past its end.
      CodeStyleManager.getInstance(project).reformatText(file, marker.getStartOffset(), marker.getEndOffset() + 1);


      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(phpClass);
      if (scopeHolder != null) {
        // Looks at the original offset again after insertion to find the new method; if no Method
        // encloses that element, its previous sibling is searched instead.
        PsiElement newPosition = file.findElementAt(startOffset);
        Method newMethod = (Method)PhpPsiUtil.getParentByCondition(newPosition, Method.INSTANCEOF, PhpClass.INSTANCEOF);
        if (newMethod == null && newPosition != null) {
          newMethod = (Method)PhpPsiUtil.getParentByCondition(newPosition.getPrevSibling(), false, Method.INSTANCEOF, PhpClass.INSTANCEOF);
        }
        if (newMethod != null) {
          PhpClassReferenceResolver referenceResolver = new PhpOverrideImplementMethodsHandlerBase.PhpIgnoreInternalAttributesReferenceResolver();
          // References come from the parent method's parameters and return type, which are the
          // types that were copied into the new signature.
          for (Parameter parameter : methodToCopy.getParameters()) {
            referenceResolver.processElement(parameter, false);
          }
          PsiElement returnType = methodToCopy.getTypeDeclaration();
          if (returnType != null) {
            referenceResolver.processElement(returnType);
          }
          referenceResolver.importReferences(scopeHolder, newMethod);
        }
      }
    }
  }

  @Nullable
  private static PhpClass getTargetClass(@NotNull PsiFile file, @NotNull Editor editor, @Nullable PhpDocComment phpDoc) {
    // When no class is found at the caret, the class that directly follows the doc comment is used
    // as the target.
    PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    if (phpClass == null && phpDoc != null) {
      PhpPsiElement nextPsiSibling = phpDoc.getNextPsiSibling();
      if (nextPsiSibling instanceof PhpClass) {
        phpClass = (PhpClass)nextPsiSibling;
      }
    }
    return phpClass;
  }
}
