/*
 * Reports `@throws` tags in the PHPDoc of non-abstract functions and methods whose declared
 * exception types the body never throws. The visitor gets the thrown exceptions from
 * PhpExceptionAnalysisService and gives up if any is ambiguous. It then folds their exception
 * classes into one PhpType and tests each declared type against it. A tag whose every type is
 * unthrown is flagged as a whole, with a fix that deletes the tag; otherwise each unthrown type is
 * flagged with a fix that removes only that type. Types counted as unchecked by the project's
 * analysis configuration are never reported.
 */
package com.jetbrains.php.lang.inspections.phpdoc

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.Presentation
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.config.PhpAnalysisConfiguration
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService
import com.jetbrains.php.lang.psi.PhpCodeEditUtil
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDocRedundantThrowsInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    return object : PhpElementVisitor() {
      /**
       * Abstract methods have no body that could throw, so only concrete methods go on to the
       * function check.
       */
      override fun visitPhpMethod(method: Method) {
        if (!method.isAbstract) {
          visitPhpFunction(method)
        }
      }

      override fun visitPhpFunction(function: Function) {
        val docComment = function.docComment ?: return

        // The tag lookup yields plain PhpDocTag values, so only actual PhpDocThrowsTag instances
        // are checked.
        val throwsTags = getThrowsTags(docComment).filterIsInstance<PhpDocThrowsTag>()
        if (throwsTags.isEmpty()) return

        // an actual list of possible thrown exceptions
        val thrownExceptions = PhpExceptionAnalysisService.getThrownExceptions(
          function, null, null, false
        ).filterNot { it.isThrownInConstructorWithConstantParameters &&
                       PhpExceptionAnalysisService.getSkipConstantParams(function) }
          .toSet()
        // method where type cannot be identified
        if (thrownExceptions.any { it.isAmbiguous }) return

        // Folding from an empty PhpType merges all thrown classes into one union; for example,
        // InvalidArgumentException and LogicException become a single type to test against.
        val actualThrownExceptions = PhpThrownExceptionsAnalyzer.getExceptionClasses(function, false, thrownExceptions).map { it.exception }.fold(PhpType(), PhpType::add)

        for (throwsTag in throwsTags) {
          val types = PhpPsiUtil.getChildren<PhpDocType>(throwsTag, PhpDocType.INSTANCEOF)
          val declaredTypes = types.filter { exceptionIsNotThrown(it, actualThrownExceptions) }

          // A tag whose types are all thrown gets no problem.
          if (!declaredTypes.any()) continue

          // Equal counts mean every type in the tag is unthrown. For `@throws A|B` with both
          // unthrown, one problem named "A|B" goes on the whole tag. If only B is unthrown, the
          // problem goes on B alone.
          if (declaredTypes.count() == types.count()) {
            val presentableName = declaredTypes.joinToString("|") { exceptionPresentableName(it) }

            holder.problem(throwsTag, PhpBundle.message("php.exception.is.never.thrown", presentableName))
              .fix(PhpRemoveThrowsTagQuickFix(throwsTag))
              .fix(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX)
              .register()
          }
          else {
            declaredTypes.forEach {
              holder.problem(it, PhpBundle.message("php.exception.is.never.thrown", exceptionPresentableName(it)))
                .fix(PhpExceptionFromThrowsTagQuickFix(it))
                .fix(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX)
                .register()
            }
          }
        }
      }

      private fun getThrowsTags(docComment: PhpDocComment): Array<PhpDocTag> =
        docComment.getTagElementsByName("@throws")

      /**
       * single() assumes the filtered doc type holds exactly one throwable type; it throws if
       * there are none or several.
       */
      private fun exceptionPresentableName(it: PhpDocType): String =
        PhpLangUtil.toShortName(getException(it).types.single())

      private fun exceptionIsNotThrown(docType: PhpDocType, actualThrownExceptions: PhpType): Boolean {
        val declaredException = getException(docType)
        val index = PhpIndex.getInstance(docType.project)
        val possibleThrownException = PhpType().add(PhpType.EXCEPTION).add(PhpType.THROWABLE).add(actualThrownExceptions)
        return !declaredException.isRuntime(docType.project)
               && !declaredException.isConvertibleFrom(possibleThrownException, index)
               && (actualThrownExceptions.isEmpty || !actualThrownExceptions.isConvertibleFrom(declaredException, index))
      }

      /**
       * Drops the non-throwable parts of the doc type and unions the rest.
       */
      private fun getException(docType: PhpDocType): PhpType {
        return PhpThrownExceptionsAnalyzer.filterNonThrowable(docType.type, docType.project).fold(PhpType(), PhpType::add)
      }
    }
  }

  /**
   * The only option is a link to the project's PHP analysis settings, where the unchecked
   * exceptions used by isRuntime are set.
   */
  override fun getOptionsPane(): OptPane {
    return OptPane.pane(
      OptPane.settingLink(PhpBundle.message("exception.analysis.settings.path"),
                          "reference.webide.settings.project.settings.php",
                          PhpBundle.message("PhpProjectConfigurable.analysis")),
    )
  }

  companion object {
    /**
     * True when the receiver converts to any class listed as unchecked in
     * PhpAnalysisConfiguration, such as a subclass of a listed class.
     */
    fun PhpType.isRuntime(project: Project): Boolean {
      val configuration = PhpAnalysisConfiguration.getInstance(project)
      val index = PhpIndex.getInstance(project)
      return configuration.uncheckedExceptions.any { PhpType().add(it).isConvertibleFrom(this, index) }
    }
  }

  private class PhpRemoveThrowsTagQuickFix(throwsTag: PhpDocThrowsTag) : PsiUpdateModCommandAction<PhpDocThrowsTag>(throwsTag) {
    override fun getFamilyName(): @IntentionFamilyName String {
      return PhpBundle.message("php.remove.throws.tag")
    }

    override fun invoke(context: ActionContext, throwsTag: PhpDocThrowsTag, updater: ModPsiUpdater) {
      // Captured before deletion so the caret can still be placed after the tag is gone.
      val next: PhpPsiElement? = throwsTag.nextPsiSibling
      // Falls back to the tag itself when nothing follows it.
      val last: PsiElement = throwsTag.getNextSibling() ?: throwsTag

      // Deletes from the preceding non-whitespace sibling through the sibling after the tag, so
      // neighbouring text goes together with the tag.
      throwsTag.parent.deleteChildRange(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(throwsTag, true), last)

      if (next != null) {
        updater.moveCaretTo(next)
      }
    }
  }

  private class PhpExceptionFromThrowsTagQuickFix(docType: PhpDocType) : PsiUpdateModCommandAction<PhpDocType>(docType) {
    override fun getPresentation(context: ActionContext, element: PhpDocType): Presentation {
      return Presentation.of(PhpBundle.message("php.remove.exception.from.throws", element.text))
    }

    override fun getFamilyName(): @IntentionFamilyName String {
      // Uses a generic word in place of the concrete type text, which only the per-element
      // presentation shows.
      return PhpBundle.message("php.remove.exception.from.throws", "exception")
    }

    override fun invoke(context: ActionContext, element: PhpDocType, updater: ModPsiUpdater) {
      // DOC_PIPE is passed as the separator that is removed along with the type inside a union.
      PhpCodeEditUtil.removeStatementWithDelivery(element, PhpDocTokenTypes.DOC_PIPE)
    }
  }
}
