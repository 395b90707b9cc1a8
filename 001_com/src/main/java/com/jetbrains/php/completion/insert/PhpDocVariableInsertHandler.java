/*
 * After a variable is completed in a doc comment, this fills in a @param tag that has a variable
 * but no type. It first runs the usual variable insertion, then finds the @param tag around the
 * caret. If no type comes before the tag's variable, it rebuilds the tag text with a presentation
 * built from the tag and replaces the tag with a newly parsed one.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpDocVariableInsertHandler implements InsertHandler<LookupElement> {
  private static final PhpDocVariableInsertHandler instance = new PhpDocVariableInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    // Ordinary variable insertion runs first, so the caret then sits just after the inserted name.
    PhpVariableInsertHandler.getInstance().handleInsert(context, item);

    // The offset minus one targets the last inserted character, because the element at the caret
    // itself may lie past the name.
    PsiElement at = context.getFile().findElementAt(context.getEditor().getCaretModel().getOffset() - 1);
    PhpDocParamTag paramTag = PhpPsiUtil.getParentOfClass(at, false, PhpDocParamTag.class);
    if (paramTag == null) {
      return;
    }

    PhpDocVariable docVar = PsiTreeUtil.getChildOfType(paramTag, PhpDocVariable.class);
    if (docVar == null) {
      return;
    }

    // A type before the variable means the tag is already typed, so it is left alone.
    PhpDocType docType = PhpPsiUtil.getPrevSiblingByCondition(docVar, PhpDocType.INSTANCEOF);
    if (docType != null) {
      return;
    }

    // Null when no presentation can be built for this tag; the tag then stays as typed.
    String paramPresentation = PhpCompletionContributor.createDocParamPresentation(paramTag);
    if (paramPresentation == null) {
      return;
    }

    String paramTagText = paramTag.getText();
    TextRange docVarRange = docVar.getTextRangeInParent();
    // Example: in the tag text "@param $x" the variable spans 7 to 9, so the new text is "@param "
    // followed by the presentation.
    String newParamTagText = paramTagText.substring(0, docVarRange.getStartOffset()) + paramPresentation +
                             paramTagText.substring(docVarRange.getEndOffset());

    // The whole tag is replaced with a freshly parsed one, so the tree matches the new text.
    paramTag.replace(PhpPsiElementFactory.createPhpDocTag(docVar.getProject(), newParamTagText));
  }

  public static PhpDocVariableInsertHandler getInstance() {
    return instance;
  }

  /**
   * Private, so getInstance is the only way to obtain the handler.
   */
  private PhpDocVariableInsertHandler() {
  }
}
