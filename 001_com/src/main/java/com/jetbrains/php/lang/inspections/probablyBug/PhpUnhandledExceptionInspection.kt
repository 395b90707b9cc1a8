/*
 * Reports PHP function and method calls, `new` expressions and `throw` expressions whose
 * exceptions escape their enclosing scope, and offers quick fixes. The visitor sends each such
 * element to `analyze`, which gets the uncaught exception types from the companion's
 * `getExceptionClasses`. It then checks them against the `@throws` and `@expectedException` tags
 * of the containing function and of any functions enclosing a closure. If every type is
 * documented, the problem is shown as INFORMATION only while editing; otherwise it is registered
 * with default highlighting. Closures are treated as transparent both when finding the analysed
 * scope and when choosing which doc comment receives a tag.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocMissingThrowsInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpAddCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowsTagQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpSurroundWithTryCatchQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import org.jetbrains.annotations.Nls

class PhpUnhandledExceptionInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    // Injected fragments get the empty visitor, so no exceptions are reported inside them.
    if (InjectedLanguageManager.getInstance(holder.project).isInjectedFragment(holder.file)) {
      return PhpElementVisitor.EMPTY
    }

    return object : PhpElementVisitor() {
      override fun visitPhpMethodReference(reference: MethodReference) {
        analyze(reference)
      }

      override fun visitPhpFunctionCall(reference: FunctionReference) {
        analyze(reference)
      }

      override fun visitPhpNewExpression(expression: NewExpression) {
        // Some constructor calls are skipped entirely, as decided by
        // `PhpExceptionAnalysisService`, before any exception analysis runs.
        if (PhpExceptionAnalysisService.shouldSkipConstructorWithConstantArguments(expression)) return
        analyze(expression)
      }

      override fun visitPhpThrowExpression(throwExpression: PhpThrowExpression) {
        analyze(throwExpression)
      }

      private fun analyze(e: PsiElement) {
        // This is null for code outside any function, and then every uncaught exception counts as
        // undocumented.
        val containingFunction = PhpPsiUtil.getParentOfClass(e, Function::class.java)
        val uncaughtExceptions = e.getExceptionClasses()

        if (uncaughtExceptions.isNotEmpty()) {
          // Highlighting targets the name identifier, or the keyword for a throw, and falls back
          // to the whole element when no name node exists.
          val nameNode = extractNameNode(e) ?: e
          val message = getMessage(uncaughtExceptions, containingFunction, isOnTheFly)
          val undocumentedExceptions = getUndocumentedExceptions(uncaughtExceptions, containingFunction)

          // Fully documented exceptions appear only as on-the-fly INFORMATION, with no
          // undocumented types passed on, so no add-throws fix is offered.
          if (undocumentedExceptions.isEmpty()) {
            if (isOnTheFly)
              holder.registerProblem(
                nameNode, message, ProblemHighlightType.INFORMATION,
                *getFixes(e, emptyList(), containingFunction)
              )
          } else {
            holder.registerProblem(
              nameNode, message,
              *getFixes(e, undocumentedExceptions, containingFunction)
            )
          }
        }
      }

      /**
       * Any element type that the visitor does not route here throws `IllegalArgumentException`.
       */
      private fun extractNameNode(element: PsiElement): PsiElement? = when (element) {
        is FunctionReference -> element.nameNode?.psi
        is NewExpression -> element.classReference?.nameNode?.psi
        is PhpThrowExpression -> element.firstChild
        else -> throw IllegalArgumentException("Unexpected element of type ${element.javaClass.name}")
      }

      private fun getUndocumentedExceptions(
        uncaughtExceptions: Set<PhpType>,
        containingFunction: Function?,
      ): Collection<PhpType> {
        return if (containingFunction != null) {
          val docExceptions = getDocExceptions(containingFunction)
          // The collected doc types, including those of outer functions, are passed on so that
          // types already declared are filtered out of the uncaught set.
          PhpDocMissingThrowsInspection.getUndocumentedExceptions(uncaughtExceptions, containingFunction, docExceptions).toList()
        } else uncaughtExceptions
      }

      private fun getDocExceptions(containingFunction: Function): List<PhpType> {
        val docExceptions = ArrayList<PhpType>()

        PhpDocUtil.collectTagsConsideringInheritance(containingFunction, "@throws")
          .forEach {
            docExceptions.add(it.type)
          }
        containingFunction.docComment?.apply {
          getTagElementsByName("@expectedException")?.forEach {
            docExceptions.add(it.type)
          }
        }

        // This recurses outward through closures, so a closure nested in a closure inside method
        // `m` merges its own tags, the outer closure's tags and `m`'s tags.
        return getClosureOuterFunction(containingFunction)?.let { docExceptions + getDocExceptions(it) } ?: docExceptions
      }

      @Nls
      private fun getMessage(uncaughtExceptions: Set<PhpType>, containingFunction: Function?, onTheFly: Boolean): String = if (uncaughtExceptions.size == 1 && onTheFly) {
        PhpBundle.message("unhandled.0", uncaughtExceptions.single().toStringRelativized(containingFunction?.namespaceName))
      } else {
        PhpBundle.message("unhandled.exceptions")
      }

      private fun getFixes(
        e: PsiElement,
        undocumentedExceptions: Collection<PhpType>,
        containingFunction: Function?,
      ): Array<LocalQuickFix> {
        val fixes = ArrayList<LocalQuickFix>()

        // A throw expression gets no catch or try fixes, only doc-comment fixes.
        if (e !is PhpThrowExpression) {
          // Adding a catch clause is offered only when some ancestor is a `Try` block.
          if (PhpPsiUtil.getParentByCondition<PsiElement>(e) { it is Try } != null) {
            fixes.add(LocalQuickFix.from(PhpAddCatchClauseQuickFix(e)))
          }
          fixes.add(PhpSurroundWithTryCatchQuickFix(e))
        }

        val docComment = containingFunction?.getDocCommentToAddException()
        // The `@throws` fix handles exactly one type; with two or more undocumented exceptions it
        // is not offered. The target comment may belong to an enclosing function when the code is
        // inside a closure.
        if (undocumentedExceptions.size == 1 && containingFunction != null && docComment != null) {
          fixes.add(PhpAddThrowsTagQuickFix(undocumentedExceptions.single()))
        }

        // When no doc comment exists anywhere up the closure chain, a fix that creates one is
        // offered, even in the fully documented INFORMATION case.
        if (docComment == null && containingFunction != null) {
          fixes.add(PhpAddDocCommentWithThrowsQuickFix(containingFunction))
        }

        return fixes.toTypedArray()
      }
    }
  }

  /**
   * The options pane holds only a link to the project's PHP analysis settings.
   */
  override fun getOptionsPane(): OptPane = OptPane.pane(
    OptPane.settingLink(
      PhpBundle.message("exception.analysis.settings.path"),
      "reference.webide.settings.project.settings.php",
      PhpBundle.message("PhpProjectConfigurable.analysis")
    )
  )

  companion object {
    // Other element types, or a missing scope holder, give an empty set. The analyzer scans the
    // scope for the element's text range, and PHPUnit expected types are removed before the
    // exception types are deduplicated into a set.
    fun PsiElement.getExceptionClasses(): Set<PhpType> = when (this) {
      is FunctionReference, is NewExpression, is PhpThrowExpression -> getScopeHolderSkippingClosures(this)?.let {
        filterOutPhpUnitExpectedTypes(it, PhpThrownExceptionsAnalyzer.getExceptionClasses(it, (this as PhpExpression).textRange, null, true, true)).map { it.exception }.toSet()
      }
      else -> null
    } ?: emptySet()

    // Closures are transparent: the enclosing non-closure scope is used instead
    private fun getScopeHolderSkippingClosures(element: PsiElement): PhpScopeHolder? {
      val scopeHolder = PhpPsiUtil.getScopeHolder(element)
      return if (scopeHolder is Function && scopeHolder.isClosure) getScopeHolderSkippingClosures(scopeHolder) else scopeHolder
    }

    // This walks outward through enclosing closures until it finds a function that has a doc
    // comment, and returns null if none has one.
    fun Function.getDocCommentToAddException(): PhpDocComment? = this.docComment ?: getClosureOuterFunction(this)?.getDocCommentToAddException()

    internal fun getClosureOuterFunction(function: Function): Function? {
      // Only a closure has an outer function; the nearest enclosing `Function` is returned, which
      // may itself be a closure.
      return if (function.isClosure) PhpPsiUtil.getParentOfClass(function, Function::class.java) else null
    }
  }
}
