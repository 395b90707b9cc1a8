/*
 * Before formatting, rewrites the letter case of the PHP constants true, false and null that lie
 * inside the range being formatted, as the PHP code style flags ask. process passes valid PHP
 * elements to a private visitor, which looks up the project, document and settings once in its
 * constructor. The visitor then climbs to the outermost ancestor that has the same text range and
 * walks down through all of its children, editing the document text directly. Postponed PSI
 * operations are flushed before the edits and the document is committed after them. A case change
 * keeps the text length, so the range handed back equals the one passed in.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpConstFormatPreprocessor implements PreFormatProcessor {
  @Override
  public @NotNull TextRange process(final @NotNull ASTNode element, final @NotNull TextRange range) {
    final PsiElement psiElement = element.getPsi();
    // A null or invalid PSI element, or one in another language, gets the range back untouched.
    if (psiElement != null && psiElement.isValid()) {
      if (psiElement.getLanguage().is(PhpLanguage.INSTANCE)) {
        return new PhpConstFormatter(psiElement).process(range);
      }
      return range;
    }
    else {
      return range;
    }
  }

  /**
   * The fields are filled once by the constructor, except myRange, which is set on each process
   * call before the tree walk reads it.
   */
  private static final class PhpConstFormatter extends PhpElementVisitor {
    private Project myProject;
    private TextRange myRange;
    private Document myDocument;
    private PsiElement myElement;
    private PsiDocumentManager myDocumentManager;
    private PhpCodeStyleSettings myPhpCodeStyleSettings;

    private PhpConstFormatter(@NotNull PsiElement element) {
      try {
        myProject = element.getProject();
        myElement = element;
        PsiFile file = element.getContainingFile();
        // Without a containing file, myDocument and the settings stay null; the myDocument check
        // in process short-circuits before the settings are read.
        if (file != null) {
          myDocumentManager = PsiDocumentManager.getInstance(myProject);
          // Physical files take the committed document from the document manager, while
          // non-physical files take theirs from the view provider.
          myDocument = file.isPhysical() ? myDocumentManager.getDocument(file) : file.getViewProvider().getDocument();
          myPhpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
        }
      }
      catch (PsiInvalidElementAccessException e) {
        this.myProject = null;
      }

    }

    public TextRange process(TextRange range) {
      if (myProject == null) return range;
      // Work is done only when at least one of the four case flags is set.
      if (myDocument != null &&
          (myPhpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST || myPhpCodeStyleSettings.UPPER_CASE_NULL_CONST ||
           myPhpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST || myPhpCodeStyleSettings.LOWER_CASE_NULL_CONST)) {

        myRange = range;
        // The document has to be unblocked before its text is changed while PSI operations are
        // still pending.
        myDocumentManager.doPostponedOperationsAndUnblockDocument(myDocument);
        getElementToVisit().accept(this);
        // Committing lets the PSI match the edited text again before formatting goes on.
        myDocumentManager.commitDocument(myDocument);
        return myRange;
      }
      return range;
    }

    /**
     * Climbs while the parent covers exactly the original element's text range and stops below the
     * file. For example, if the element is an identifier token whose ConstantReference parent has
     * the same range, the walk starts at the reference, so visitPhpConstantReference still runs.
     */
    private @NotNull PsiElement getElementToVisit() {
      PsiElement parent = myElement.getParent();
      PsiElement curr = myElement;

      while (parent != null && !(parent instanceof PsiFile)) {
        if (!(curr instanceof PsiFile) && parent.getTextRange().equals(myElement.getTextRange())) {
          curr = parent;
          parent = parent.getParent();
        }
        else {
          return curr;
        }
      }

      return curr;
    }


    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      super.visitPhpConstantReference(reference);
      PsiElement firstChild = reference.getFirstChild();
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.IDENTIFIER)) {
        TextRange constRange = firstChild.getTextRange();
        // Constants that lie only partly inside the range are left alone.
        if (myRange.contains(constRange)) {
          @NonNls String constText = firstChild.getText();
          String replacementText = null;

          // The upper-case flag wins when both case flags of a kind are set, so "False" becomes
          // "FALSE" under UPPER_CASE_BOOLEAN_CONST.
          if ("true".equalsIgnoreCase(constText) || "false".equalsIgnoreCase(constText)) {
            if (myPhpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST) {
              replacementText = StringUtil.toUpperCase(constText);
            }
            else if (myPhpCodeStyleSettings.LOWER_CASE_BOOLEAN_CONST) {
              replacementText = StringUtil.toLowerCase(constText);
            }
          }
          else if ("null".equalsIgnoreCase(constText)) {
            if (myPhpCodeStyleSettings.UPPER_CASE_NULL_CONST) {
              replacementText = StringUtil.toUpperCase(constText);
            }
            else if (myPhpCodeStyleSettings.LOWER_CASE_NULL_CONST) {
              replacementText = StringUtil.toLowerCase(constText);
            }
          }

          // The replacement has the same length as the original, so the offsets of constants found
          // later stay valid.
          if (replacementText != null) {
            myDocument.replaceString(constRange.getStartOffset(), constRange.getEndOffset(), replacementText);
          }
        }
      }
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Recursing into the children makes the whole subtree get visited.
      element.acceptChildren(this);
    }
  }
}
