/*
 * Reports exception types in catch clauses that nothing in the try body can throw, and offers to
 * delete either the whole clause or just that type. For each try, it collects the exceptions
 * thrown in the try body, then walks the catch clauses in order. Each checked type removes what it
 * catches from the pending sets, so later clauses only see what earlier ones let through.
 * Exception and Throwable stay pending until something catches them, so a broad catch is not
 * reported before then.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.util.TextRange
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocRedundantThrowsInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteExceptionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpRedundantCatchClauseInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpTry(tryStatement: Try) {
        val catches = tryStatement.catchClauses
        if (catches.isEmpty()) return

        // Without a scope holder there is nothing to analyze thrown exceptions against.
        val scopeHolder = PhpPsiUtil.getScopeHolder(tryStatement) ?: return
        if (scopeHolder is Function && scopeHolder.isClosure()) return // don't inspect closures

        val statement = tryStatement.statement ?: return
        val tryStatementRange = statement.getTextRange()
        val thrownExceptions = getExceptions(scopeHolder, tryStatementRange)

        // base throwable types not yet covered by a preceding catch
        val problematicThrowables = mutableSetOf(PhpType.EXCEPTION, PhpType.THROWABLE)
        val project = statement.project
        val index = PhpIndex.getInstance(project)
        for (catchIndex in catches.indices) {
          val c = catches[catchIndex]
          val exceptionTypes = c.exceptionTypes

          // The source position i is kept so the quick fix removes the right type, and references
          // with no throwable part are dropped.
          val filteredPhpTypes = exceptionTypes.withIndex().mapNotNull { (i, e) -> Triple(i, e, getFilteredType(e)).takeIf { (_, _, t) -> !t.isEmpty } }
          // The ordering decides which type in a multi-catch claims a shared thrown exception
          // first, since each claimed exception is removed from the pending sets below.
          PhpTryCatchSurrounder.sortByHierarchy(filteredPhpTypes, { (_, _, t) -> t }, project)

          for ((declaredExceptionIndex, declaredException, declaredExceptionType) in filteredPhpTypes) {
            //nothing to check for runtime exceptions
            if (with(PhpDocRedundantThrowsInspection) { declaredExceptionType.isRuntime(project) }) {
              continue
            }

            // These are pending exceptions that this type catches, such as a thrown subclass of
            // it.
            val byHierarchy = thrownExceptions.filter { declaredExceptionType.isConvertibleFrom(it, index) }
            val byProblematicThrowable = problematicThrowables.filter { declaredExceptionType.isConvertibleFrom(it, index) }
            val maybeExceptionsCaughtInEarlierCatch = (byHierarchy + byProblematicThrowable).toSet() // deduplicate

            // These are thrown types broader than the declared one, which may still be the
            // declared type at runtime, so they keep the clause from being reported.
            val children = thrownExceptions.filter { it.isConvertibleFrom(declaredExceptionType, index) }
            // A type is reported when nothing is pending at all, or when it neither catches a
            // pending exception nor narrows one, e.g. a try that throws only FooException with
            // catch (BarException), where the two are unrelated.
            if (thrownExceptions.isEmpty() && problematicThrowables.isEmpty() ||
                maybeExceptionsCaughtInEarlierCatch.isEmpty() && children.isEmpty()
            ) {
              // If this is the clause's only checked type, the whole clause goes; otherwise only
              // this type is removed from the multi-catch.
              val quickFix: PsiUpdateModCommandQuickFix =
                if (filteredPhpTypes.size == 1) PhpDeleteCatchClauseQuickFix(catchIndex)
                else PhpDeleteExceptionQuickFix(catchIndex, declaredExceptionIndex)
              val typePresentation = PhpLangUtil.toShortName(declaredExceptionType.types.single())
              holder.registerProblem(
                declaredException,
                PhpBundle.message("inspection.message.exception.never.thrown.in.corresponding.try.block", typePresentation),
                ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                quickFix)
            }
            // Removing what was caught means a repeated catch (Exception) after an earlier one
            // finds nothing pending and is reported.
            thrownExceptions.removeAll(maybeExceptionsCaughtInEarlierCatch)
            problematicThrowables.removeAll(maybeExceptionsCaughtInEarlierCatch)
          }
        }
      }

      private fun getExceptions(scopeHolder: PhpScopeHolder, tryStatementRange: TextRange): MutableSet<PhpType> {
        return PhpThrownExceptionsAnalyzer.getExceptionClasses(scopeHolder, tryStatementRange, tryStatementRange, false, false, false)
          .map { e -> e.exception }
          .toMutableSet()
      }

      /**
       * Merges the throwable parts of the reference's type into one PhpType, which is empty when
       * none are throwable.
       */
      private fun getFilteredType(classReference: ClassReference): PhpType {
        return PhpThrownExceptionsAnalyzer
          .filterNonThrowable(classReference.type, classReference.project)
          .fold(PhpType()) { acc, e -> acc.add(e) }
      }
    }
  }

  /**
   * The options pane only links to the project-level exception analysis settings.
   */
  override fun getOptionsPane(): OptPane {
    return OptPane.pane(
      OptPane.settingLink(
        PhpBundle.message("exception.analysis.settings.path"), "reference.webide.settings.project.settings.php",
        PhpBundle.message("PhpProjectConfigurable.analysis")
      )
    )
  }
}
