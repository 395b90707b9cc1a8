/*
 * When a template from the Symfony group is expanded, scans its text for PHP attributes and adds a
 * use statement for each one that resolves to a known attribute class and is not yet imported.
 * processText checks isEnabled and finds the element at the caret. importReference then pulls
 * attribute names from the text, and importClassReference resolves each name, applies an alias and
 * inserts the import.
 */
package com.intellij.symfony.liveTemplates

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateOptionalProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.symfony.SymfonyBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.psi.PhpGroupUseElement
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributesFQNsIndex
import com.jetbrains.php.refactoring.PhpAliasImporter

class SymfonyImportTemplateOptionalProcessor : TemplateOptionalProcessor {
    override fun processText(
        project: Project?,
        template: Template?,
        document: Document?,
        templateRange: RangeMarker?,
        editor: Editor?
    ) {
        // A missing argument, or a template rejected by isEnabled, ends processing with no change.
        if (template == null || project == null || editor == null || document == null || !isEnabled(template))
            return

        val file = PsiDocumentManager.getInstance(project).getPsiFile(document)
        val element = file?.findElementAt(editor.caretModel.offset) ?: return
        val text = template.templateText
        importReference(project, element, document, text)
    }

    override fun getOptionName() = SymfonyBundle.message("template.add.imports")

    override fun isEnabled(template: Template?) =
        template is TemplateImpl && template.groupName == "Symfony" && (template as TemplateImpl).key !in complicatedTemplates

    private fun importReference(project: Project, element: PsiElement, document: Document, text: String) {
        // For '#[Assert\NotBlank]' the group captures 'Assert\NotBlank', stopping before the first
        // '(', '[' or ']', and only the last segment 'NotBlank' is looked up by short name.
        Regex("#\\[([^\\(\\[\\]]*).|\\n*\\]").findAll(text).forEach {
            val attributeName = it.destructured.component1().substringAfterLast("\\")
            importClassReference(project, element, document, attributeName)
        }
    }

    private fun importClassReference(project: Project, element: PsiElement, document: Document, attributeName: String) {
        val phpClasses = PhpIndex.getInstance(project).getClassesByName(attributeName)
        // Of all classes with that short name, the first one the attributes index marks as a root
        // attribute is used; if there is none, nothing is imported.
        val phpClass = phpClasses.find { PhpAttributesFQNsIndex.hasRootAttribute(it) } ?: return

        val scope = PhpCodeInsightUtil.findScopeForUseOperator(element) ?: return

        // Aliased namespaces are imported as a whole, e.g. "use ...\Constraints as Assert"
        val alias = aliases[phpClass.fqn.substringBeforeLast("\\")]
        val fqn = if (alias == null) phpClass.fqn else phpClass.fqn.substringBeforeLast("\\")

        // If the same name is already imported as a class in this scope, nothing is added, so
        // repeated expansions do not duplicate use statements.
        if (PhpCodeInsightUtil.findImportedName(scope, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS) != null)
            return

        // The document is committed first so the PSI reflects the freshly inserted template text
        // before the use statement is written into it.
        PsiDocumentManager.getInstance(project).commitDocument(document)
        PhpAliasImporter.insertUseStatementWithKeyword(null, fqn, alias, scope)
    }

    companion object {
        val aliases = mapOf(
            "\\Doctrine\\ORM\\Mapping" to "ORM",
            "\\Symfony\\Component\\Validator\\Constraints" to "Assert"
        )

        val complicatedTemplates = setOf("command", "entity", "controller")
    }
}
