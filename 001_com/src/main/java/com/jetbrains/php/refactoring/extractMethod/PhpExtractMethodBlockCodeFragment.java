/*
 * The boundary elements, which may be comments, fix the fragment's offsets and its validity. The
 * boundary statements are what the analysis and render use. The text range runs from the start of
 * the start element to the end of the end element, and generateCodeText is that text as the file
 * holds it. restoreFragment finds the block again in another file by the same offsets through
 * PhpExtractMethodHandler.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extract method fragment that covers a run of sibling statements. The block's boundary elements may be comments
 * around the statements; the statements are what the analysis works on.
 */
public class PhpExtractMethodBlockCodeFragment extends PhpExtractMethodCodeFragment {
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;
  private final Statement myStartStatement;
  private final Statement myEndStatement;

  public PhpExtractMethodBlockCodeFragment(@NotNull Statement startStatement, @NotNull Statement endStatement, @NotNull PhpScopeHolder scopeHolder) {
    // With no comments around them, the statements are their own boundary elements.
    this(startStatement.getContainingFile(), scopeHolder, startStatement, endStatement, startStatement, endStatement);
  }

  public PhpExtractMethodBlockCodeFragment(@NotNull PsiFile file,
                                           @NotNull PhpScopeHolder scopeHolder,
                                           @NotNull PsiElement startElement,
                                           @NotNull PsiElement endElement,
                                           @NotNull Statement startStatement,
                                           @NotNull Statement endStatement) {
    super(file, scopeHolder);
    myStartElement = startElement;
    myEndElement = endElement;
    myStartStatement = startStatement;
    myEndStatement = endStatement;
  }

  public @NotNull PsiElement getStartElement() {
    return myStartElement;
  }

  public @NotNull PsiElement getEndElement() {
    return myEndElement;
  }

  @Override
  public int getStartOffset() {
    // The start of the start element, so a leading comment is included.
    return myStartElement.getTextRange().getStartOffset();
  }

  @Override
  public int getEndOffset() {
    // The end of the end element. For example, a start element at 10 and an end element spanning
    // 40 to 55 give the range 10 to 55.
    return myEndElement.getTextRange().getEndOffset();
  }

  @Override
  public @NotNull String generateCodeText() {
    return extractText();
  }

  @Override
  public @NotNull Statement getStartStatement() {
    return myStartStatement;
  }

  @Override
  public @NotNull Statement getEndStatement() {
    return myEndStatement;
  }

  /** A block suggests no name of its own; the names come from its output variable. */
  @Override
  public @NotNull Collection<String> suggestMethodNames() {
    return Collections.emptyList();
  }

  @Override
  public @Nullable PsiElement getPlace() {
    // A block has no single element to report, so this is null.
    return null;
  }

  @Override
  public @NotNull String render() {
    // Only the first statement's trimmed text is shown, even when the block spans several
    // statements.
    return PhpIntroduceBaseHandler.getTrimmedText(myStartStatement);
  }

  @Override
  public boolean isValid() {
    // Only the boundary elements are checked, not the boundary statements.
    return myStartElement.isValid() && myEndElement.isValid();
  }

  @Override
  public @Nullable PhpExtractMethodBlockCodeFragment restoreFragment(@NotNull PsiFile file) {
    // The end offset is exclusive, so the last character sits at getEndOffset() - 1. For the range
    // 10 to 55, the elements at 10 and 54 are looked up.
    PsiElement startElement = file.findElementAt(getStartOffset());
    PsiElement endElement = file.findElementAt(getEndOffset() - 1);
    // If either lookup finds nothing, no fragment is restored.
    if (startElement == null || endElement == null) return null;
    return PhpExtractMethodHandler.tryToDetectBlockRangeElements(file, startElement, endElement);
  }
}
