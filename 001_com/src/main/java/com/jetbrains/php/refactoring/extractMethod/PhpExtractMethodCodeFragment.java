package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.IntroduceTarget;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The code an extract method refactoring moves into a new function: a range of a file inside one scope holder
 * (a single expression or a run of statements). It is one of the targets the chooser offers when nothing is selected.
 */
public abstract class PhpExtractMethodCodeFragment implements IntroduceTarget, Segment {
  private final PsiFile myFile;
  private final PhpScopeHolder myScopeHolder;

  protected PhpExtractMethodCodeFragment(@NotNull PsiFile file, @NotNull PhpScopeHolder scopeHolder) {
    myFile = file;
    myScopeHolder = scopeHolder;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  public @NotNull PhpScopeHolder getScopeHolder() {
    return myScopeHolder;
  }

  /**
   * Offsets into the file's text. The text range built from them includes the start and excludes
   * the end, so start must not exceed end.
   */
  public abstract int getStartOffset();

  public abstract int getEndOffset();

  @Override
  public @NotNull TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }

  /** Whether the range lies inside the fragment. */
  public boolean contains(@NotNull TextRange range) {
    return getTextRange().contains(range);
  }

  /** The fragment's text as the file holds it. */
  protected @NotNull String extractText() {
    // The offsets are read against the file's current text. After the file changes, use
    // restoreFragment rather than these offsets.
    return getTextRange().substring(myFile.getText());
  }

  /** The body of the new function. */
  public abstract @NotNull String generateCodeText();

  public abstract @NotNull PsiElement getStartStatement();

  public abstract @NotNull PsiElement getEndStatement();

  public abstract @NotNull Collection<String> suggestMethodNames();

  /** The same fragment found again by its offsets in the given (changed or copied) file, or null. */
  public abstract @Nullable PhpExtractMethodCodeFragment restoreFragment(@NotNull PsiFile file);

  /**
   * Null when the fragment's code, made a function body, parses without errors; else the reason it cannot be extracted.
   */
  public @Nullable String validate() {
    // Wrapping the code in a function declaration makes one expression or a run of statements
    // parse as they will once extracted. An error element anywhere in the result rejects the
    // fragment.
    Function function = PhpPsiElementFactory.createFunction(myFile.getProject(), "function dummyFunction() {" + generateCodeText() + "}");
    if (PsiTreeUtil.findChildOfType(function, PsiErrorElement.class) != null) {
      return PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression");
    }
    return null;
  }
}
