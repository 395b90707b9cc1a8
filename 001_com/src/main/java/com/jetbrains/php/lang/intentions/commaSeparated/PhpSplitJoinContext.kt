/*
 * Supplies the PHP handling for the platform's comma-list split/join action, covering function
 * parameter lists and array literals. extractData finds the enclosing list of either kind and
 * hands its elements to the base class, which then calls the break, separator and reformat hooks
 * overridden here. Parameter lists get extra treatment: break lookups for the first and last
 * parameter fall back to the list node itself. After a split, the range from the opening
 * parenthesis up to a function body's opening brace is reformatted before the base reformat runs.
 */
package com.jetbrains.php.lang.intentions.commaSeparated

import com.intellij.openapi.editor.actions.lists.CommaListSplitJoinContext
import com.intellij.openapi.editor.actions.lists.JoinOrSplit
import com.intellij.openapi.editor.actions.lists.ListWithElements
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl

internal class PhpSplitJoinContext : CommaListSplitJoinContext() {
    override fun extractData(context: PsiElement): ListWithElements? {
        // The nearest ancestor matching either type wins, so a caret inside an array literal used
        // as a parameter default selects the array, not the parameter list.
        val parentList = PhpPsiUtil.getParentByCondition<PsiElement>(context,
                                                         Conditions.or(
                                                             ArrayCreationExpression.INSTANCEOF,
                                                             ParameterList.INSTANCEOF))
        when {
            parentList is ParameterList -> {
                val parameters = parentList.parameters
                return ListWithElements(parentList, parameters.toList())
            }
            parentList is ArrayCreationExpression -> {
                // Array elements come from the implementation helper rather than the PSI children,
                // so the list holds only the entries.
                val children = ArrayCreationExpressionImpl.children(parentList).toList()
                return ListWithElements(parentList, children)
            }
            else -> return null
        }
    }

    override fun getSplitText(data: ListWithElements): String = PhpBundle.message("intention.split.comma.separated.values")

    override fun getJoinText(data: ListWithElements): String = PhpBundle.message("intention.join.comma.separated.values")

    override fun isValidIntermediateElement(data: ListWithElements, element: PsiElement): Boolean {
        // PHPDoc elements are tolerated between list entries in addition to whatever the base
        // class accepts.
        return super.isValidIntermediateElement(data, element) || element is PhpDocPsiElement
    }

    override fun nextBreak(data: ListWithElements, element: PsiElement): PsiElement? {
        val `break` = super.nextBreak(data, element)
        // The parentheses are siblings of the ParameterList, so whitespace before ')' lies outside
        // it; when the last parameter has no break, search after the list node instead.
        if (`break` == null && data.list is ParameterList && data.elements.last() == element) {
            return super.nextBreak(data, data.list)
        }
        return `break`
    }

    override fun prevBreak(data: ListWithElements, element: PsiElement): PsiElement? {
        val `break` = super.prevBreak(data, element)
        // Same fallback for the first parameter: whitespace after '(' is found by searching before
        // the list node.
        if (`break` == null && data.list is ParameterList && data.elements.first() == element) {
            return super.prevBreak(data, data.list)
        }
        return `break`
    }

    override fun needTailBreak(data: ListWithElements, lastElement: PsiElement, mode: JoinOrSplit): Boolean {
        // On split, a break before the closing delimiter is added only when the last element is
        // followed by a separator, such as a trailing comma; join uses the base rule.
        return if (mode == JoinOrSplit.SPLIT) hasSeparatorAfter(data, lastElement) else super.needTailBreak(data, lastElement, mode)
    }

    override fun reformatRange(file: PsiFile, rangeToAdjust: TextRange, split: JoinOrSplit) {
        if (split == JoinOrSplit.SPLIT) {
            // Only split reformats a parameter list found inside the adjusted range; the base
            // reformat at the end runs in both modes.
            val parameterList = PsiTreeUtil.findElementOfClassAtRange(file, rangeToAdjust.startOffset, rangeToAdjust.endOffset,
                                                                      ParameterList::class.java)
            if (parameterList != null) {
                val project = file.project
                reformatParameterList(project, parameterList)
            }
        }
        super.reformatRange(file, rangeToAdjust, split)
    }

    private fun reformatParameterList(project: Project, parameterList: PsiElement) {
        // Taken from siblings because the parentheses are not children of the ParameterList.
        val openParens = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameterList, true)
        val closingParens = PhpPsiUtil.getNextSiblingIgnoreWhitespace(parameterList, true)
        var lastElement: PsiElement? = closingParens
        // For a function declaration, extend the range to the body's opening brace, so in
        // `function f($a,\n $b) {` the text from '(' through '{' is reformatted together.
        if (parameterList.parent is Function) {
            val methodBody = PhpPsiUtil.getNextSiblingIgnoreWhitespace(closingParens, true)
            if (methodBody is GroupStatement && PhpPsiUtil.isOfType(methodBody.firstChild, PhpTokenTypes.chLBRACE)) {
                lastElement = methodBody.firstChild
            }
        }
        // If either bound is missing, nothing extra is reformatted, and the base reformat still
        // runs afterwards.
        if (openParens != null && lastElement != null) {
            val codeStyleManager = CodeStyleManager.getInstance(project)
            codeStyleManager.reformatText(
                parameterList.containingFile,
                openParens.textRange.startOffset,
                lastElement.textRange.endOffset)
        }
    }
}
