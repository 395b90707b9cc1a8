/*
 * Reports a `json_last_error()` comparison with `JSON_ERROR_NONE` when a `json_decode` call whose
 * parent is a `Statement` comes before it in control flow, and offers to merge the two into a
 * `json_validate` call. The visitor checks the comparison's shape, finds the control-flow
 * instruction of the `json_last_error()` call and walks back through its predecessors looking for
 * that decode call. The quick fix gets the decode call as its start element and the comparison as
 * its end element. It deletes the decode statement, puts the validate call where the comparison
 * was and moves the decode arguments over.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.classes.PhpNamedArgumentsWithChangedOrderInspection
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.BinaryExpression
import com.jetbrains.php.lang.psi.elements.ConstantReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.UnaryExpression
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpConvertToJsonValidateInspection : PhpInspection() {
  public override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpBinaryExpression(expression: BinaryExpression) {
        if (!isProperBinaryExpression(expression)) return

        // `isProperBinaryExpression` has already shown that one operand is the `json_last_error()`
        // call, so the first `FunctionReference` child is expected to be that call.
        val jsonLastErrorFunctionReference = (PhpPsiUtil.getChildByCondition(expression, FunctionReference.INSTANCEOF) as? FunctionReference)
                                             ?: return
        val callInstruction = PhpControlFlowUtil.getCallInstruction(jsonLastErrorFunctionReference) ?: return
        val refToFunctionReference: Ref<FunctionReference> = Ref.create()

        // Each call instruction returns false whether it matched or not, so the walk does not
        // continue past a call it has already examined.
        PhpControlFlowUtil.processPredecessors((callInstruction as PhpInstruction), false, object : PhpInstructionProcessor() {
          override fun processPhpCallInstruction(instruction: PhpCallInstruction): Boolean {
            val processingJsonDecodeFunctionReference = instruction.functionReference
            if (!PhpLangUtil.equalsClassNames("json_decode", processingJsonDecodeFunctionReference.name)) return false
            // The decode call counts only when its parent is a `Statement`, as in
            // `json_decode($s);`. That is the statement the quick fix deletes.
            if (processingJsonDecodeFunctionReference.getParent() is Statement) refToFunctionReference.set(
              processingJsonDecodeFunctionReference)
            return false
          }
        })

        if (!refToFunctionReference.isNull) {
          holder.registerProblem(
            expression,
            PhpBundle.message("inspection.convert.to.json.validate"),
            ConvertToJsonValidateQuickFix(refToFunctionReference.get(), expression)
          )
        }
      }
    }
  }

  /**
   * `json_validate` exists only from PHP 8.3, so the inspection is limited to that level.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP830

  /**
   * Returns true if this binary expression compares `json_last_error()` with `JSON_ERROR_NONE`
   * using an equality operator.
   *
   * @param expression binary expression to check
   */
  private fun isProperBinaryExpression(expression: BinaryExpression): Boolean {

    // Either operand order is accepted. In `JSON_ERROR_NONE === json_last_error()` the left
    // operand is not a call, so the right one is used.
    val functionRef = (expression.leftOperand as? FunctionReference)
                      ?: (expression.rightOperand as? FunctionReference) ?: return false
    val constantRef = (expression.rightOperand as? ConstantReference)
                      ?: (expression.leftOperand as? ConstantReference) ?: return false

    if (!PhpLangUtil.equalsClassNames("json_last_error", functionRef.name)) return false
    if (!PhpLangUtil.equalsClassNames("JSON_ERROR_NONE", constantRef.name)) return false
    // `instanceof` is excluded explicitly, so only comparison operators make the expression
    // qualify.
    return (PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(expression.operationType) && PhpTokenTypes.kwINSTANCEOF != expression.operationType)
  }

  class ConvertToJsonValidateQuickFix(functionReference: FunctionReference,
                                      binaryExpression: BinaryExpression) : LocalQuickFixOnPsiElement(functionReference,
                                                                                                      binaryExpression) {

    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.to.json.validate")

    override fun getText(): String = familyName

    override fun invoke(
      project: Project,
      psiFile: PsiFile,
      startElement: PsiElement,
      endElement: PsiElement,
    ) {
      // The argument list is copied before the decode statement is deleted, because the copy is
      // needed after the original is gone.
      val functionReference = startElement as? FunctionReference ?: return
      val parameterList = functionReference.parameterList?.copy()

      functionReference.getParent().delete()
      val binaryExpression = endElement as? BinaryExpression ?: return
      // `!==` or `!=` tests that an error happened, which means the JSON is invalid. It becomes
      // `!json_validate(...)`, while `===` or `==` becomes the plain call.
      val shouldNegate = binaryExpression.operationType == PhpTokenTypes.opNOT_IDENTICAL ||
                         binaryExpression.operationType == PhpTokenTypes.opNOT_EQUAL

      val jsonValidateFunctionReference: FunctionReference = if (shouldNegate) {
        // `replace` returns the inserted `!json_validate()` expression, and its last child is the
        // call that receives the arguments.
        binaryExpression.replace(
          PhpPsiElementFactory.createPhpPsiFromText(
          project,
          UnaryExpression::class.java,
          "!$EMPTY_JSON_VALIDATE_CALL")
          ).lastChild
      }
      else {
        binaryExpression.replace(PhpPsiElementFactory.createFunctionReference(project, EMPTY_JSON_VALIDATE_CALL))
      }
      as? FunctionReference ?: return

      if (parameterList != null) {
        jsonValidateFunctionReference.parameterList?.replace(parameterList)
      }
      // The argument is looked up either by the name `associative` or at index 1, the second
      // position, because `json_validate` has no such parameter. For example, `json_decode($s,
      // true, 512)` becomes `json_validate($s, 512)`.
      val associativeParameter = jsonValidateFunctionReference.getParameter(ASSOCIATIVE, 1)
      if (associativeParameter != null) {
        // The argument is removed when it is named `associative` or when it is positional. A named
        // argument with another name found at index 1, such as `depth: 10`, is kept.
        if ((ParameterListImpl.getNameIdentifier(associativeParameter)?.text == ASSOCIATIVE
             || !PhpNamedArgumentsWithChangedOrderInspection.isNamedArgument(associativeParameter))) {
          (jsonValidateFunctionReference.parameterList as? ParameterListImpl)?.removeParameter(associativeParameter)
        }
      }
    }
  }
}
