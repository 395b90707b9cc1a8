/*
 * Reports the final ?> of a PHP file as redundant when the whole file is one PHP region opened by
 * a full <?php tag. The visitor first reads the HTML view of the file to confirm that exactly one
 * outer PHP chunk exists and that the only other content is whitespace, an XML prolog or a
 * shebang. It then scans the top-level statements, or those of an unbraced namespace, backwards
 * for the last closing tag. It reports that tag only if its opening tag matches the start of the
 * chunk. The quick fix object deletes the reported tag.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.html.HTMLLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.html.HtmlFileImpl
import com.intellij.psi.xml.XmlElementType
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.PhpNamespace
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpRedundantClosingTagInspection : PhpInspection() {
    //short php begin tag insideHtml files is not checked
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
        override fun visitPhpFile(phpFile: PhpFile) {
            // Files without an HTML view of this type are not checked.
            val htmlFile = phpFile.viewProvider.getPsi(HTMLLanguage.INSTANCE) as? HtmlFileImpl ?: return
            var onlyOpeningTagStatement: PsiElement? = null
            val document = htmlFile.document ?: return
            // Each child of the HTML document is sorted: an outer PHP chunk is remembered, filler
            // is skipped, and any other content ends the visit.
            document.children.forEach { child ->
                when {
                    PhpPsiUtil.isOfType(child, PhpElementTypes.PHP_OUTER_TYPE) -> {
                        // A second PHP chunk means the file has several PHP regions, so no closing
                        // tag is reported.
                        if (onlyOpeningTagStatement != null) return@visitPhpFile
                        onlyOpeningTagStatement = child
                    }
                    (child is PsiWhiteSpace) ||
                            PhpPsiUtil.isOfType(child, XmlElementType.XML_PROLOG) ||
                            PhpAnnotatorVisitor.isShebang(child) -> {
                        return@forEach
                    }
                    else -> {
                        return@visitPhpFile //document has some text in it but PHP_OUTER_TYPE
                    }
                }
            }
            // When the document holds no PHP chunk, the chunk may instead follow the document as
            // its next sibling. If it does not, the file is not checked.
            if (onlyOpeningTagStatement == null) {
                onlyOpeningTagStatement = document.nextSibling
                        ?.takeIf { PhpPsiUtil.isOfType(it, PhpElementTypes.PHP_OUTER_TYPE) }
                        ?: return
            }
            var childByCondition =
                PhpPsiUtil.getChildByCondition(phpFile, GroupStatement.INSTANCEOF) as? GroupStatement ?: return
            val namespace = PhpPsiUtil.getChildByCondition(childByCondition, PhpNamespace.INSTANCEOF) as? PhpNamespace
            // Statements of an unbraced namespace sit in the namespace's own group statement, so
            // the backward search starts there instead.
            if (namespace != null && !namespace.isBraced) {
                childByCondition =
                    PhpPsiUtil.getChildByCondition(namespace, GroupStatement.INSTANCEOF)!! //statements of the unbraced namespace
            }

            var sibling: PsiElement? = childByCondition.lastChild ?: return
            while (sibling != null) {
                // Only a token whose text is exactly ?> matches. A closing tag token with any
                // other text is passed over, and the walk goes on backwards.
                if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.PHP_CLOSING_TAG) && "?>" == sibling.text) {
                    //only opening tag is in first place
                    val prevOpeningTag: PsiElement? = when {
                        namespace != null && !namespace.isBraced -> PhpPsiUtil.findPrevSiblingOfAnyType(
                            namespace,
                            PhpTokenTypes.PHP_OPENING_TAG,
                            PhpTokenTypes.PHP_ECHO_OPENING_TAG
                        )
                        else -> PhpPsiUtil.findPrevSiblingOfAnyType(
                            sibling,
                            PhpTokenTypes.PHP_OPENING_TAG,
                            PhpTokenTypes.PHP_ECHO_OPENING_TAG
                        )
                    } ?: PhpPsiUtil.findPrevSiblingOfAnyType(
                        sibling,
                        PhpTokenTypes.PHP_OPENING_TAG,
                        PhpTokenTypes.PHP_ECHO_OPENING_TAG
                    )
                    // The report is made only if the nearest preceding opening tag is the token at
                    // the start of the single PHP chunk and is a full opening tag. A file opened
                    // with the echo form is therefore left alone.
                    if (prevOpeningTag == phpFile.findElementAt(onlyOpeningTagStatement!!.textOffset) && PhpPsiUtil.isOfType(
                            prevOpeningTag,
                            PhpTokenTypes.PHP_OPENING_TAG
                        )
                    ) {
                        holder.registerProblem(
                            sibling,
                            PhpBundle.message("inspection.redundant.closing.tag.problem"),
                            PhpRemoveClosingTagQuickFix
                        )
                    }
                    // Only the last matching closing tag is examined, and the visit ends whether
                    // or not it was reported.
                    return
                }
                sibling = sibling.prevSibling
            }
        }
    }

    internal object PhpRemoveClosingTagQuickFix : LocalQuickFix {
        override fun getFamilyName(): String = PhpBundle.message("inspection.redundant.closing.tag.fix.remove")
        override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
            // Removes the element the problem was registered on, which is the closing tag itself.
            descriptor.psiElement.delete()
        }
    }
}
