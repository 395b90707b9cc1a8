/*
 * Renames an old-style constructor to __construct and rewrites the calls to it that a reference
 * search finds. perform locates the method and its class from the problem element and collects
 * references on the original PSI. Inside a psiUpdate it then rewrites writable copies of each
 * method reference and of the method name. fixConstructor makes the same edits directly on the
 * given method, and updateReference handles a single call site.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.PhpClass

class PhpReplaceOldStyleConstructorWithNewStyleQuickFix : ModCommandQuickFix() {

    override fun getFamilyName(): String {
        return PhpBundle.message("quickfix.convert.to.new.style.constructor")
    }

    override fun perform(project: Project, descriptor: ProblemDescriptor): ModCommand {
        val nameElement = descriptor.psiElement
        // The parent search stops at a PhpClass, so an element that is not inside a method yields
        // no change.
        val method = PhpPsiUtil.getParentByCondition(nameElement, Method.INSTANCEOF, { it is PhpClass }) as? Method ?: return ModCommand.nop()
        val containingClass = method.containingClass ?: return ModCommand.nop()
        // References are gathered before the update begins, and only method references are kept;
        // other reference kinds are left untouched.
        val refs = ReferencesSearch.search(method).findAll().map { it.element }.filterIsInstance<MethodReference>()

        return ModCommand.psiUpdate(method, fun(writableMethod, updater) {
            refs.map { updater.getWritable(it) as MethodReference }.forEach { updateReference(it, containingClass) }
            // The identifier token is taken from a parsed snippet, so the method name becomes
            // __construct.
            writableMethod.nameIdentifier?.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}"))
        })
    }

    fun fixConstructor(project: Project, method: Method) {
        val containingClass = method.containingClass ?: return;
        val refs = ReferencesSearch.search(method).findAll().map { it.element }.filterIsInstance<MethodReference>()

        refs.forEach { updateReference(it, containingClass) }
        method.nameIdentifier?.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}"));
    }

    private fun updateReference(methodReference: MethodReference, containingClass: PhpClass) {
        val project = containingClass.project
        val nameNode = methodReference.nameNode
        val firstChild = methodReference.firstChild
        val sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true)
        if (nameNode != null) {
            nameNode.psi.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}"))

            // A call on $this through -> becomes a call on the class through the scope resolution
            // element, e.g. $this->Foo() turns into Foo::__construct(); other receivers keep their
            // form.
            if (PhpPsiUtil.isOfType(firstChild, PhpElementTypes.VARIABLE) && firstChild.text == "\$this"
                && PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW)
            ) {
                sibling?.replace(PhpPsiElementFactory.createScopeResolution(project))
                firstChild.replace(PhpPsiElementFactory.createClassReference(project, containingClass.name))
            }
        }
    }
}
