/*
 * Runs after formatting and rewraps PHPDoc comments whose lines exceed the PHP right margin, but
 * only for PHP files and only when PHPDOC_WRAP_LONG_LINES is enabled. processElement and
 * processText each create a PhpDocVisitor for the whole element or the given range. The visitor
 * descends through the file, namespaces, classes and group statements and rewrites each doc
 * comment that lies fully inside the range directly in the document. Offsets are read from the
 * uncommitted PSI, so a running length delta shifts each later edit. The document is committed
 * once, after all comments are rewritten.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.webcore.formatter.comments.CommentWrapper;
import com.intellij.webcore.formatter.comments.DocCommentLineDataBuilder;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

final class PhpDocPostFormatProcessor implements PostFormatProcessor {
  @Override
  public @NotNull PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
    // Validity is checked before getContainingFile is used; the original element is returned
    // unchanged whenever rewrapping does not apply.
    if (source.isValid() && source.getContainingFile().getFileType() == PhpFileType.INSTANCE && shouldWrapLongComments(settings)) {
      return new PhpDocVisitor(settings, source, source.getProject()).process();
    }
    return source;
  }

  @Override
  public @NotNull TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
    // When rewrapping does not apply, the range is returned as given.
    if (source.getFileType() == PhpFileType.INSTANCE && shouldWrapLongComments(settings) && source.isValid()) {
      return new PhpDocVisitor(settings, source, source.getProject()).processText(rangeToReformat);
    }
    return rangeToReformat;
  }

  private static boolean shouldWrapLongComments(final CodeStyleSettings settings) {
    return settings.getCustomSettings(PhpCodeStyleSettings.class).PHPDOC_WRAP_LONG_LINES;
  }

  private static class PhpDocVisitor extends PhpElementVisitor {
    private final CodeStyleSettings mySettings;
    /**
     * Set by process or processText before the walk, and expressed in the offsets the document had
     * before any rewrite.
     */
    private TextRange myOriginalRange;
    private final PsiElement mySource;
    private final Document myDocument;
    /**
     * Sum of (new length minus old length) over the comments rewritten so far; it converts stale
     * PSI offsets into current document offsets.
     */
    private int myDelta;
    private final Project myProject;
    private final int myRightMargin;
    private final boolean myAlignDocComments;
    private final CommonCodeStyleSettings myPhpSettings;

    PhpDocVisitor(@NotNull CodeStyleSettings settings, @NotNull PsiElement source, @NotNull Project project) {
      mySettings = settings;
      mySource = source;
      myDocument = source.getContainingFile().getViewProvider().getDocument();
      myPhpSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
      myRightMargin = mySettings.getRightMargin(PhpLanguage.INSTANCE);
      myAlignDocComments = settings.getCustomSettings(PhpCodeStyleSettings.class).ALIGN_PHPDOC_COMMENTS;
      myProject = project;
    }

    /**
     * Without a document nothing can be edited, so the element is returned untouched.
     */
    PsiElement process() {
      if (myDocument == null) {
        return mySource;
      }
      myOriginalRange = mySource.getTextRange();
      mySource.accept(this);

      final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(myProject);
      // Commits only after all replacements, so PSI offsets stay at their original values during
      // the walk and myDelta stays valid.
      psiDocumentManager.commitDocument(myDocument);

      return mySource;
    }

    TextRange processText(@NotNull TextRange rangeToReformat) {
      if (myDocument == null) {
        return rangeToReformat;
      }
      myOriginalRange = rangeToReformat; 
      mySource.accept(this);

      final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(myProject);
      psiDocumentManager.commitDocument(myDocument);

      // the range grows by the total length change of the rewrapped comments
      return myOriginalRange.grown(myDelta);
    }


    @Override
    public void visitPhpFile(PhpFile phpFile) {
      super.visitPhpFile(phpFile);
      phpFile.acceptChildren(this);
    }

    @Override
    public void visitPhpNamespace(PhpNamespace namespace) {
      namespace.acceptChildren(this);
    }

    @Override
    public void visitPhpClass(PhpClass clazz) {
      clazz.acceptChildren(this);
    }

    @Override
    public void visitPhpGroupStatement(GroupStatement groupStatement) {
      groupStatement.acceptChildren(this);
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // The containment check compares original PSI offsets with the original range; a comment
      // that only partly overlaps the range is left alone.
      if (element instanceof PhpDocComment && myOriginalRange.contains(element.getTextRange())) {
        final TextRange docRange = element.getTextRange();
        // shift by the length change of comments already rewritten in the document
        int start = docRange.getStartOffset() + myDelta;
        int end = docRange.getEndOffset() + myDelta;

        DocCommentLineDataBuilder builder = new DocCommentLineDataBuilder(
          element, myAlignDocComments, myPhpSettings);
        String newDoc = CommentWrapper.wrapCommentLines(builder, myRightMargin);
        // When the wrapper returns null the comment is left as it is and myDelta does not change.
        if (newDoc != null) {
          final int newLength = newDoc.length();
          // Example: a comment at 100–150 (length 50) rewrapped to 60 characters makes myDelta 10,
          // so a later comment at 200–250 is replaced at 210–260.
          myDelta += newLength - element.getTextLength();
          myDocument.replaceString(start, end, newDoc);
        }
      }
    }
  }
}
