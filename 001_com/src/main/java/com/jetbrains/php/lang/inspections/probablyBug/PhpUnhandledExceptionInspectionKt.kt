/*
 * Removes exceptions from a set of thrown-exception items when the throwing code sits in a PHPUnit
 * test method that has already declared them as expected. filterOutPhpUnitExpectedTypes is the
 * entry point. For each item it finds the enclosing statement and walks the function's control
 * flow backwards from it. On the way it gathers the class names passed to expectException or
 * setExpectedException, then drops those names and PHPUnit framework exceptions from the item.
 * Items left with no types disappear, and the rest are rebuilt with only their remaining types.
 */
@file:JvmName("PhpUnhandledExceptionInspectionKt")

package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.phpunit.PhpUnitUtil

/**
 * Gathers fully qualified exception names from expected-exception calls found among the
 * statement's control-flow predecessors. Returns an empty type when the statement is null or has
 * no instruction in the function's flow.
 */
private fun collectExpectedPhpUnitExceptionsBeforeStatement(containingFunction: Function, statement: Statement?): PhpType {
  if (statement == null) {
    return PhpType.EMPTY
  }
  val instruction = PhpControlFlowUtil.getStatementInstruction(containingFunction.controlFlow, statement)
                    ?: return PhpType.EMPTY

  val result = PhpType()
  // The anonymous processor captures result and fills it as predecessor call instructions are
  // visited.
  PhpControlFlowUtil.processPredecessors(instruction, false, object : PhpInstructionProcessor() {
    override fun processPhpCallInstruction(instruction: PhpCallInstruction?): Boolean {
      val functionReference = instruction?.functionReference
      if (functionReference != null && isExpectedExceptionCall(functionReference)) {
        functionReference.getParameter(0)?.let { parameter ->
          getExceptionFqns(parameter).forEach {
            // Names are normalised with toFQN so the caller can compare them with the thrown type
            // names as plain strings.
            result.add(PhpLangUtil.toFQN(it))
          }
        }
      }

      // Delegating to the base implementation leaves it to decide whether the walk goes on.
      return super.processPhpCallInstruction(instruction)
    }
  })

  return result
}

private fun isExpectedExceptionCall(functionReference: FunctionReference): Boolean {
  // A cheap name check comes first, so only calls named like the two PHPUnit methods are resolved.
  if (functionReference.name != "setExpectedException" && functionReference.name != "expectException") {
    return false
  }

  val results = functionReference.multiResolve(false)
  // Every resolve target is checked, so a call with several targets passes if any one of them is
  // the TestCase method.
  return results.map { it.element }.any { it is Method && (PhpLangUtil.equalsClassNames(it.fqn, "\\PHPUnit\\Framework\\TestCase.setExpectedException")
                                                          || PhpLangUtil.equalsClassNames(it.fqn, "\\PHPUnit\\Framework\\TestCase.expectException")) }
}

/*
  $this->expectException(Foo::class);
  $this->setExpectedException('Foo');
 */
private fun getExceptionFqns(element: PsiElement): Collection<String> {
  if (element is StringLiteralExpression) {
    // In single-quoted literals a backslash pair stands for one backslash, so 'Foo\\Bar' is
    // unescaped to Foo\Bar, while double-quoted contents are used as written.
    val fqn = if (element.isSingleQuote) {
      StringUtil.unescapeBackSlashes(element.contents)
    }
    else {
      element.contents
    }
    return listOf(fqn)
  }
  else if (element is ClassConstantReference && element.name == "class") {
    // Only the Foo::class form is read; its class reference type supplies the names, or none when
    // the reference is missing.
    return element.classReference?.type?.types ?: emptyList()
  }

  // Any other argument, such as a variable, contributes nothing.
  return emptyList()
}

fun filterOutPhpUnitExpectedTypes(scopeHolder: PhpScopeHolder, thrownExceptions: Set<PhpExceptionAnalysisService.PhpThrownExceptionItem>): Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> {
  val method = PhpPsiUtil.getParentByCondition(scopeHolder, false, Function.INSTANCEOF) as Function?
  val containingClass = if (method is Method) method.containingClass else null

  // Outside a method of a class extending PHPUnit's root test class, a copy of the input is
  // returned unchanged.
  if (method == null || containingClass == null || !PhpUnitUtil.extendsRootTestClass(containingClass)) {
    return thrownExceptions.toSet()
  }

  val result = HashSet<PhpExceptionAnalysisService.PhpThrownExceptionItem>()
  val file = scopeHolder.containingFile

  for (exception in thrownExceptions) {
    // The statement that contains the throw position anchors the backward control-flow walk.
    val statement = PhpPsiUtil.getParentByCondition(
      file.findElementAt(exception.thrownRange.startOffset), false, Statement.INSTANCEOF
    ) as Statement?
    if (statement == null) {
      // Without an enclosing statement nothing can be matched against expectations, so the item is
      // kept as it is.
      result.add(exception)
      continue
    }

    // collect all setExpectedException(s) call before throw statements
    // this isn't an ideal solution because we do not consider conditionals but probably it is enough
    val phpUnitExpectedTypes = collectExpectedPhpUnitExceptionsBeforeStatement(method, statement)
    // For example, thrown Foo|\PHPUnit\Framework\Exception in a test class with
    // expectException(Foo::class) earlier matches both names, which leaves the filtered type
    // empty.
    val filteredExceptions = exception.exception.filterOut {
      return@filterOut phpUnitExpectedTypes.types.contains(it) || isPhpUnitExceptionInTestClass(it, containingClass)
    }

    if (!filteredExceptions.isEmpty) {
      // The rebuilt item keeps the original range and always passes false as its third argument.
      result.add(PhpExceptionAnalysisService.PhpThrownExceptionItem(filteredExceptions, exception.thrownRange, false))
    }
  }

  return result
}

private fun isPhpUnitExceptionInTestClass(exceptionFqn: String, containingClass: PhpClass): Boolean {
  // This is true only for names under the \PHPUnit\Framework\ prefix, and only when isTestClass
  // also accepts the class, in addition to the caller's root-class check.
  return exceptionFqn.startsWith("\\PHPUnit\\Framework\\") && PhpUnitUtil.isTestClass(containingClass)
}
