/*
 * Adds catch clauses to the enclosing try statement for the exceptions thrown by the nearest call,
 * new expression or throw around the element. The exception classes come from the inspection's
 * helper and are ordered by hierarchy. They are then parsed into catch clauses from a generated
 * try snippet and inserted into the existing try. Finally their class names are imported and the
 * caret is placed on the first inserted type.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Catch
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpAddCatchClauseQuickFix(element: PsiElement) : PsiUpdateModCommandAction<PsiElement>(element) {

  override fun getFamilyName(): String {
    return PhpBundle.message("add.catch.clause.quick.fix")
  }

  override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
    val tryStatement = PhpPsiUtil.getParentByCondition(element) { parent ->
      parent is Try
    } as Try? ?: return

    // The nearest call, new expression or throw around the element decides which exceptions get
    // catch clauses.
    val thrownRangeHolder = PhpPsiUtil.getParentByCondition<PsiElement>(element, false) { parent ->
      parent is FunctionReference || parent is NewExpression || parent is PhpThrowExpression
    } ?: return

    val exceptionClasses = with(PhpUnhandledExceptionInspection) { thrownRangeHolder.getExceptionClasses() }
    if (exceptionClasses.isEmpty()) {
      return
    }

    val project = context.project()
    // The inserted catches follow the order that sortByHierarchy returns.
    val sortedExceptionClasses = PhpTryCatchSurrounder.sortByHierarchy(exceptionClasses.toMutableList(), project)

    val catchSnippet = StringBuilder("try{}")

    sortedExceptionClasses.forEach { exceptionType ->
      val fqn = exceptionType.types.single()
      // For classes A and B the snippet becomes try{}catch(A $e){}catch(B $e){}, a complete
      // statement the factory can parse.
      catchSnippet.append("catch($fqn \$e){}")
    }

    val statement = PhpPsiElementFactory.createStatement(project, catchSnippet.toString())
    val catches = (statement as Try).catchClauses
    val insertedCatches = ArrayList<Catch>()
    val finallyBlock = tryStatement.finallyBlock

    catches.forEach { c ->
      val insertedCatch = if (finallyBlock != null) {
        // In PHP a finally block comes after all catch clauses, so new clauses go in front of it.
        tryStatement.addBefore(c, finallyBlock)
      }
      else {
        tryStatement.add(c)
      }

      insertedCatches.add(insertedCatch as Catch)
    }

    // The inserted clauses, not the parsed copies, are passed so imports act on the code now in
    // the file.
    PhpTryCatchSurrounder.importClassReferences(tryStatement, insertedCatches)

    if (insertedCatches.isNotEmpty()) {
      // The caret goes to the first exception type of the first inserted catch.
      val textOffset = insertedCatches.first().exceptionTypes.first().textOffset
      updater.moveCaretTo(textOffset)
    }
  }
}
