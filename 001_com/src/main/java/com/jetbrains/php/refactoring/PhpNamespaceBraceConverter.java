/*
 * Converts semicolon-style PHP namespaces in a file to brace style by editing the document text
 * directly, then reformats what changed. The public entry point collects the namespace elements
 * from the PSI tree once. braceNamespace then rewrites each unbraced namespace. A running offset
 * maps the PSI offsets, which are not updated until the commit after all edits, onto the edited
 * document. Each edit records a text range, and those ranges are reformatted after a commit,
 * followed by indent adjustment over the whole file.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An utility for converting semicolon namespace declarations to the
 * curly brace namespace declaration style.
 */

public final class PhpNamespaceBraceConverter {
  private static final String OPEN_BRACE = " {";
  private static final String CLOSE_BRACE = "}";
  private static final String OPEN_PHP_TAG = "<?php";
  private static final String CLOSE_PHP_TAG = "?>";
  /**
   * Used when the body has content after its closing tag. It reopens PHP, closes the brace and
   * leaves PHP again, adding 10 characters.
   */
  private static final String CLOSE_BRACE_IN_PHP_TAG = OPEN_PHP_TAG + " " + CLOSE_BRACE + " " + CLOSE_PHP_TAG;


  public static void braceAllInFile(@NotNull Project project, @NotNull PsiFile file) {
    Document document = file.getFileDocument();
    braceAllInFile(project, document, file);
  }

  /**
   * Bruteforce way of converting semicolon namespace style to
   * curly brace style.
   *
   * @param project    The PSI project for which the conversion is made
   * @param document   The document in question
   * @param file       The file we consider
   */
  public static void braceAllInFile(@NotNull Project project, @NotNull Document document, @NotNull PsiFile file)
    throws IncorrectOperationException {
    Collection<TextRange> rangesToFormat = new ArrayList<>();
    // Shift between PSI offsets, which describe the text before any edit, and current document
    // offsets. Each braceNamespace call returns it grown by its insertions.
    int offset = 0;
    var namespaces = getAllNamespaces(file);
    if (namespaces.isEmpty()) return;
    // Namespaces are edited in order, so each edit lands after every range already recorded, and
    // those ranges need no adjustment.
    for (int i = 0; i < namespaces.size(); i++) {
      if (!namespaces.get(i).isBraced()) {
        offset = braceNamespace(document, offset, namespaces, i, rangesToFormat);
      }
    }

    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    // Committing first makes the PSI match the text the ranges point into. The second commit picks
    // up the reformat before indents are adjusted.
    psiDocumentManager.commitDocument(document);
    CodeStyleManager.getInstance(project).reformatText(file, rangesToFormat);

    psiDocumentManager.commitDocument(document);
    TextRange r = file.getTextRange();
    CodeStyleManager.getInstance(project).adjustLineIndent(file, r);

  }

  @NotNull
  public static List<PhpNamespace> getAllNamespaces(@NotNull PsiFile file) {
    // Falls back to the file's first child of any kind. A file with no children yields an empty
    // list.
    var topGroup = PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    if (topGroup == null) {
      topGroup = file.getChildren().length > 0 ? file.getChildren()[0] : null;
    }
    if (topGroup == null) return Collections.emptyList();
    return PhpPsiUtil.getChildren(topGroup, PhpNamespace.INSTANCEOF);
  }

  /**
   * Replaces the semicolon of the given namespace with an opening brace and
   * inserts the closing brace; returns the updated document offset.
   */
  private static int braceNamespace(@NotNull Document document,
                                    int globalOffset,
                                    @NotNull List<PhpNamespace> namespaceList,
                                    int i,
                                    @NotNull Collection<TextRange> rangesToFormat) {

    var namespace = namespaceList.get(i);
    var semicolonNode = namespace.getNode().findChildByType(PhpTokenTypes.opSEMICOLON);
    if (semicolonNode != null) {
      var leftSibling = semicolonNode.getTreePrev();
      // Example: with globalOffset 0 and the semicolon at 11, " {" fills 11 to 13, globalOffset
      // becomes 1, and the range to format runs from the node before the semicolon to 13.
      int offset = semicolonNode.getStartOffset() + globalOffset;
      int startRange = leftSibling != null ? leftSibling.getStartOffset() + globalOffset : offset;

      document.replaceString(offset, offset + 1, OPEN_BRACE);
      globalOffset += OPEN_BRACE.length() - 1;
      int endRange = offset + OPEN_BRACE.length();
      rangesToFormat.add(new TextRange(startRange, endRange));
    }
    var statements = namespace.getStatements();
    if (statements != null) {
      var childNodes = PsiTreeUtil.getChildrenOfType(statements, PsiElement.class);
      // A closing tag that ends the body gets the brace placed before it. Any other closing-tag
      // case closes the namespace with a PHP-wrapped brace after its end.
      int pos = phpClosingTagPosition(childNodes);
      if (pos > -1) {
        if (pos == childNodes.length - 1) {
          // Subtracting 2 puts the brace ahead of the tag's two "?>" characters, and adding 2 back
          // leaves a net shift of one. Example: globalOffset 1 becomes (1-2)+1+2 = 2.
          globalOffset = closeNamespaceAndOffset(document, childNodes[pos], CLOSE_BRACE, globalOffset - CLOSE_PHP_TAG.length(), rangesToFormat)
                         + CLOSE_PHP_TAG.length();
        }
        else {
          globalOffset = closeNamespaceAndOffset(document, namespace, CLOSE_BRACE_IN_PHP_TAG, globalOffset, rangesToFormat);
        }
      }
      else {
        globalOffset = closeNamespaceAndOffset(document, namespace, CLOSE_BRACE, globalOffset, rangesToFormat);
      }
    }
    else {
      globalOffset = closeNamespaceAndOffset(document, namespace, CLOSE_BRACE, globalOffset, rangesToFormat);
    }
    return globalOffset;
  }

  private static int closeNamespaceAndOffset(@NotNull Document document,
                                             @NotNull PsiElement lastElement,
                                             @NotNull String toInsert,
                                             int globalOffset,
                                             @NotNull Collection<TextRange> rangesToFormat) {
    document.insertString(lastElement.getTextRange().getEndOffset() + globalOffset, toInsert);
    int begin = lastElement.getTextRange().getEndOffset() + globalOffset;
    int end;
    var sibling = lastElement.getNextSibling();
    if (sibling != null) {
      // The sibling follows the insertion point, so its shifted end also adds the inserted length.
      end = sibling.getTextRange().getEndOffset() + globalOffset + toInsert.length();
    }
    else {
      end = begin + toInsert.length();
    }
    rangesToFormat.add(new TextRange(begin, end));
    globalOffset += toInsert.length();
    return globalOffset;
  }

  /**
   * Returns -1 for null, empty or no match. A closing tag last gives len-1, or len-2 when an ECHO
   * precedes it. A closing tag second to last gives len-2. A lone element counts only if it is a
   * closing tag.
   */
  public static int phpClosingTagPosition(PsiElement[] psiElements) {
    if (psiElements != null && psiElements.length != 0) {
      int len = psiElements.length;
      if (psiElements.length > 1) {
        if (PhpPsiUtil.isOfType(psiElements[len - 1], PhpTokenTypes.PHP_CLOSING_TAG)) {
          if (PhpPsiUtil.isOfType(psiElements[len - 2], PhpElementTypes.ECHO)) {
            return len - 2;
          }
          return len - 1;
        }
        else if (PhpPsiUtil.isOfType(psiElements[len - 2], PhpTokenTypes.PHP_CLOSING_TAG)) {
          return len - 2;
        }
      }
      if (psiElements.length == 1) {
        if (PhpPsiUtil.isOfType(psiElements[0], PhpTokenTypes.PHP_CLOSING_TAG)) {
          return 0;
        }
      }
      return -1;
    }
    else {
      return -1;
    }
  }

}
