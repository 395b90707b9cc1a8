/*
 * Decides whether exception highlighting applies to the element under the caret and builds the
 * handler with the right scope and type filters. Clicking the try keyword highlights every
 * exception thrown in the try block. Clicking a catch keyword highlights the exceptions it
 * matches, minus those caught by earlier catch clauses. Clicking the tag name of a throws doc tag
 * placed directly before a function highlights matching throws in that function's body. Any other
 * element, or a case whose exception types are ambiguous, yields null.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.stream.Collector;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightExceptionsHandlerFactory extends HighlightUsagesHandlerFactoryBase {
  /**
   * Folds a stream of PSI elements, such as resolved class references, into one merged PhpType
   * through a builder. The collector is marked UNORDERED because the merged type does not depend
   * on the order of the elements.
   */
  private static final Collector<PsiElement, PhpType.PhpTypeBuilder, PhpType> PHP_TYPE_COLLECTOR =
    Collector.of(PhpType.PhpTypeBuilder::new, (builder, type) -> builder.add(type), (builder1, builder2) -> builder1.merge(builder2),
                 PhpType.PhpTypeBuilder::build, Collector.Characteristics.UNORDERED);

  @Override
  public @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor,
                                                                           @NotNull PsiFile psiFile,
                                                                           @NotNull PsiElement target) {
    if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwTRY, PhpTokenTypes.kwCATCH)) {
      Try tryStatement = PhpPsiUtil.getParentOfClass(target, Try.class);
      if (tryStatement != null) {
        Statement tryBlock = tryStatement.getStatement();
        if (tryBlock != null) {
          if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwTRY)) {
            // With EMPTY as both the match type and the exclusion type, the handler highlights
            // every exception in the try block.
            return new PhpHighlightExceptionsHandler(editor, psiFile, target, tryBlock, PhpType.EMPTY, PhpType.EMPTY);
          }
          else if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwCATCH)) {
            Catch currentCatch = PhpPsiUtil.getParentOfClass(target, Catch.class);
            if (currentCatch != null) {
              // Each type reference of the catch is resolved, so for catch (A | B $e) the result
              // combines both classes.
              PhpType exceptions = currentCatch.getExceptionTypes().stream().map(PsiReference::resolve).collect(PHP_TYPE_COLLECTOR);
              // The handler would treat an ambiguous type as matching every exception, so this
              // case gets no handler.
              if (!exceptions.isAmbiguous()) {
                // Collects the types of the catch clauses that come before the current one, since
                // takeWhile stops at it. For try {} catch (A) {} catch (B) {}, clicking the second
                // catch excludes A.
                PhpType exceptionsToFilter = StreamEx.of(tryStatement.getCatchClauses())
                  .takeWhile(Predicates.not(currentCatch::equals))
                  .flatCollection(Catch::getExceptionTypes)
                  .collect(PHP_TYPE_COLLECTOR);

                return new PhpHighlightExceptionsHandler(editor, psiFile, target, tryBlock, exceptions, exceptionsToFilter);
              }
            }
          }
        }
      }
    }
    else if (PhpPsiUtil.isOfType(target, PhpDocTokenTypes.DOC_TAG_NAME)) {
      // The tag name's parent is the tag element, and only a throws tag continues past this check.
      PsiElement throwsTag = target.getParent();
      if (PhpPsiUtil.isOfType(throwsTag, PhpDocStubElementTypes.phpDocThrows)) {
        PhpDocComment doc = PhpPsiUtil.getParentOfClass(throwsTag, PhpDocComment.class);
        if (doc != null) {
          // The tag only applies when the doc comment is immediately followed by a Function.
          PhpPsiElement function = doc.getNextPsiSibling();
          if (function instanceof Function) {
            // Each PhpDocType child of the tag contributes a type, so for a tag listing A|B both
            // classes are matched.
            PhpType exceptions = StreamEx.of(PhpPsiUtil.<PsiElement>getChildren(throwsTag, PhpDocType.INSTANCEOF)).collect(PHP_TYPE_COLLECTOR);
            if (!exceptions.isAmbiguous()) {

              // The function's last child is taken as its body. A function whose last child is not
              // a GroupStatement gets no handler. No exclusion type is passed, because no catch
              // order applies here.
              PsiElement groupStatement = function.getLastChild();
              if (groupStatement instanceof GroupStatement) {
                return new PhpHighlightExceptionsHandler(editor, psiFile, target, groupStatement, exceptions, PhpType.EMPTY);
              }
            }
          }
        }
      }
    }

    return null;
  }
}
