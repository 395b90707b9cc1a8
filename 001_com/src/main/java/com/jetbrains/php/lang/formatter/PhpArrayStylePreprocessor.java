/*
 * Before formatting, rewrites long array() and list() constructs into short bracket syntax inside
 * the formatted range. This happens only when the project language level supports it and the code
 * style forces short declarations. Each call creates a fresh PhpArrayFormatter, which visits the
 * element tree and collects offsets for every construct lying wholly inside the range. It then
 * sorts those offsets and hands them to the intention to edit the document. Finally it commits the
 * document and returns the range adjusted by the change in text length. Ranges that overlap
 * non-editable parts of an injected document are left unchanged.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.intentions.array.OffsetPair;
import com.jetbrains.php.lang.intentions.array.OffsetTriple;
import com.jetbrains.php.lang.intentions.array.PhpConvertArraySyntaxBase;
import com.jetbrains.php.lang.intentions.array.PhpConvertToShortArraySyntaxIntention;
import com.jetbrains.php.lang.intentions.array.PhpConvertToShortListSyntaxIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayStylePreprocessor implements PreFormatProcessor {

  @Override
  public @NotNull TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    final PsiElement psiElement = element.getPsi();
    // Invalid elements and non-PHP elements get their range back untouched.
    if (psiElement != null && psiElement.isValid() && psiElement.getLanguage().is(PhpLanguage.INSTANCE)) {
      return new PhpArrayFormatter(psiElement).process(range);
    }

    return range;
  }

  /**
   * Only an injected DocumentWindow can have non-editable fragments. For an ordinary document the
   * list is empty, so the result is false.
   */
  static boolean isReadOnly(@NotNull TextRange range, @NotNull Document document, @NotNull Project project) {
    List<TextRange> readOnlyFragments;

    if (document instanceof DocumentWindow) {
      InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(project);
      readOnlyFragments = injectedLanguageManager.getNonEditableFragments((DocumentWindow) document);
    }
    else {
      readOnlyFragments = ContainerUtil.emptyList();
    }

    return intersect(readOnlyFragments, range);
  }

  /**
   * Linear scan that returns true as soon as any fragment intersects the range, and false for an
   * empty list.
   */
  private static boolean intersect(@NotNull List<TextRange> trs, @NotNull TextRange r) {
    for (TextRange tr : trs) {
      if (tr.intersects(r)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Single-use visitor that collects constructs to rewrite within myRange and then applies all the
   * edits in one batch.
   */
  private static final class PhpArrayFormatter extends PhpElementVisitor {
    private PsiDocumentManager myDocumentManager;
    private Document myDocument;
    private PhpCodeStyleSettings myPhpCodeStyleSettings;
    private Project myProject;
    private PsiElement myElement;
    private final PhpConvertArraySyntaxBase myIntention = new PhpConvertToShortArraySyntaxIntention();
    private final PhpConvertToShortListSyntaxIntention myListIntention = new PhpConvertToShortListSyntaxIntention();
    /**
     * Offset triples for each construct, each keyed by its start offset. They are sorted before
     * replacement.
     */
    private List<OffsetPair> offsetList;

    /**
     * Set by process before traversal so the visit methods can test containment against it.
     */
    TextRange myRange;

    private PhpArrayFormatter(@NotNull PsiElement element) {
      try {
        myElement = element;
        myProject = element.getProject();
        final PsiFile file = element.getContainingFile();
        myDocumentManager = PsiDocumentManager.getInstance(myProject);
        // A physical file takes its document from the document manager, and any other file from
        // its view provider. Either way the result may be null, and process then returns the range
        // unchanged.
        myDocument = file.isPhysical() ? myDocumentManager.getDocument(file) : file.getViewProvider().getDocument();
        myPhpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
        offsetList = new ArrayList<>();
      }
      catch(PsiInvalidElementAccessException e) {
        // A null project marks this formatter as unusable. process then returns the incoming range
        // as is.
        myProject = null;
      }
    }

    /**
     * Returns the incoming range, adjusted by the length change of any replacements.
     */
    TextRange process(@NotNull TextRange range) {
      myRange = range;

      if (myProject == null) {
        return range;
      }

      if (myDocument == null) {
        return range;
      }

      final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel();
      if (preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) && myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE) {
        if (!isReadOnly(range, myDocument, myProject)) {
          // Flushes postponed PSI changes into the document so the offsets gathered next match the
          // document text.
          myDocumentManager.doPostponedOperationsAndUnblockDocument(myDocument);
          myElement.accept(this);
          Collections.sort(offsetList);
          // The difference in document length before and after the replacements is what adjusts
          // the range.
          final int lengthBefore = myDocument.getTextLength();
          myIntention.makeReplaces(myDocument, offsetList);
          myDocumentManager.commitDocument(myDocument);
          // For example, with range 0..100, rewriting "array(1)" to "[1]" removes 5 chars, so
          // grown(-5) gives 0..95.
          return range.grown(myDocument.getTextLength() - lengthBefore);
        }
      }

      return range;
    }

    @Override
    public void visitPhpArrayCreationExpression(final ArrayCreationExpression expression) {
      // An array not wholly inside the range records nothing, and the super visit is skipped for
      // it.
      if (myRange.contains(expression.getTextRange())) {
        super.visitPhpArrayCreationExpression(expression);

        final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
        if (PhpConvertToShortArraySyntaxIntention.isAvailableOnArrayExpression(preferableLanguageLevel, expression) && myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE) {
          // The construct start serves both as the sort key and as the first offset. The right
          // start and end offsets locate the closing part.
          final int arrayEnd = myIntention.getEndOffset(expression);
          final int constructStart = myIntention.getLeftStartOffset(expression);
          final int rightStart = myIntention.getRightStartOffset(expression);
          offsetList.add(new OffsetPair(constructStart, new OffsetTriple(constructStart, rightStart, arrayEnd)));
        }
      }
    }

    @Override
    public void visitElement(final @NotNull PsiElement element) {
      // Only list keyword tokens are considered here. List rewriting additionally requires the
      // LIST_ASSIGN feature.
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwLIST)) {
        final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(element.getProject()).getLanguageLevel();
        if (preferableLanguageLevel.hasFeature(PhpLanguageFeature.LIST_ASSIGN) && myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE
            && PhpConvertToShortListSyntaxIntention.isAvailableOnArrayExpression(element)
            && myRange.contains(PhpConvertToShortListSyntaxIntention.getExpression(element).getTextRange())) {
          // Like arrays, list() is only changed when wholly inside the formatted range.
          super.visitElement(element);

          final int arrayEnd = myListIntention.getEndOffset(PhpConvertToShortListSyntaxIntention.getExpression(element));
          final int constructStart = myListIntention.getLeftStartOffset(PhpConvertToShortListSyntaxIntention.getExpression(element));
          final int rightStart = myListIntention.getRightStartOffset(PhpConvertToShortListSyntaxIntention.getExpression(element));
          offsetList.add(new OffsetPair(constructStart, new OffsetTriple(constructStart, rightStart, arrayEnd)));
        }
      }

      // Runs for every element, whether or not it was rewritten, so traversal reaches the whole
      // tree under myElement.
      element.acceptChildren(this);
    }
  }
}
