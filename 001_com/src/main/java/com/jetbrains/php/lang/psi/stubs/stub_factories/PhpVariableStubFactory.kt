/*
 * Builds stubs for PHP variable declarations outside functions, methods, loops, conditions and a
 * few expression contexts. Each stub records the name, an expression type, an inferred assigned
 * type and file-path descriptors taken from the last writes. shouldCreateStub filters nodes
 * through isApplicableForStub, and createStub then gathers the stored values. Type inference reads
 * an existing green stub when one is present; otherwise it runs a control-flow analysis whose
 * result is cached until the PSI changes. A first-write check gates both inference and path
 * collection, so later writes of the same variable reuse the first write's values or get empty
 * ones.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.io.StringRef
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub
import com.jetbrains.php.lang.psi.stubs.PhpVariableStubImpl

object PhpVariableStubFactory : StubElementFactory<PhpVariableStub, Variable> {
    @JvmStatic
    fun isApplicableForStub(node: ASTNode): Boolean {
        if (node.elementType !== PhpStubElementTypes.VARIABLE) {
            return false
        }
        // Walks every ancestor up to the root. Any listed container rejects the node, so a `$x`
        // assigned inside an `if` or a `foreach` at file level gets no stub.
        var parent = node.treeParent
        while (parent != null) {
            val parentType = parent.elementType
            if (parentType === PhpElementTypes.WHILE ||
                parentType === PhpElementTypes.DO_WHILE ||
                parentType === PhpElementTypes.FOR ||
                parentType === PhpElementTypes.FOREACH ||
                parentType === PhpElementTypes.IF ||
                parentType === PhpElementTypes.CONCATENATION_EXPRESSION ||
                parentType === PhpElementTypes.METHOD_REFERENCE ||
                parentType === PhpElementTypes.FIELD_REFERENCE ||
                parentType === PhpElementTypes.PARAMETER_LIST
            ) {
                return false
            }

            // Function and method bodies are rejected as well, which leaves only file-level
            // variables.
            if (parentType === PhpStubElementTypes.CLASS_METHOD ||
                parentType === PhpStubElementTypes.FUNCTION
            ) {
                return false
            }

            parent = parent.treeParent
        }
        val variable = node.psi as Variable
        // Among the surviving nodes, only those whose variable is a declaration get a stub; plain
        // reads are skipped.
        return variable.isDeclaration
    }

    @JvmStatic
    fun inferredAssignedTypeToGlobalVariable(variable: Variable?): PhpType {
        if (variable == null) {
            return PhpType.EMPTY
        }
        // Reading the value already stored in the green stub avoids repeating the control-flow
        // inference.
        if (variable is VariableImpl) {
            val stub = variable.greenStub
            if (stub is PhpVariableStubImpl) {
                return stub.inferredAssignedType
            }
        }

        // The cached result depends on the global PSI modification count, so any PSI edit
        // invalidates it.
        return CachedValuesManager.getCachedValue(variable) {
            val type = doInferredAssignedTypeToGlobalVariable(variable)
            CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT)
        }
    }

    private fun collectFilePathsFromLastWriters(variable: Variable): List<List<PhpFilePathUtils.PhpFilePathDescriptor>> {
        // Only the first write collects paths; every other write of the variable gets an empty
        // list.
        if (!isFirstWrite(variable)) {
            return emptyList()
        }

        val scopeHolder = PhpPsiUtil.getScopeHolder(variable) ?: return emptyList()

        val res = ArrayList<List<PhpFilePathUtils.PhpFilePathDescriptor>>()
        // Walks backward from the scope's exit point. At the first matching write it reaches, it
        // evaluates file paths at that write's anchor and returns false to stop going further back
        // from there.
        PhpControlFlowUtil.processPredecessors(scopeHolder.controlFlow.exitPoint, false, object : PhpInstructionProcessor() {
            override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
                if (PhpLangUtil.equalsVariableNames(instruction.variableName, variable.name)
                    && instruction.access.isWrite
                ) {
                    res.addAll(PhpFilePathUtils.evaluateLocally(instruction.anchor))
                    return false
                }
                return super.processAccessVariableInstruction(instruction)
            }
        })
        return res
    }

    private fun doInferredAssignedTypeToGlobalVariable(variable: Variable): PhpType {
        val node = variable.node
        if (!isFirstWrite(node)) {
            return PhpType.EMPTY
        }

        val docType = variable.docType

        // A non-empty doc type takes precedence over inference.
        if (!docType.isEmpty) {
            return docType
        }

        val instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction::class.java)
        val scopeHolder = PhpPsiUtil.getScopeHolder(variable)
        if (scopeHolder != null && instruction != null) {
            val exitPoint = scopeHolder.controlFlow.exitPoint
            val name = variable.getName()
            val processor = object : PhpVariableInferredTypeAnalyzerProcessor(variable, name, scopeHolder, exitPoint) {
                override fun processArrayAccessInstruction(instruction: PhpArrayAccessInstruction): Boolean {
                    return doProcessArrayAccess(instruction)
                }
            }
            PhpVariableInferredTypeAnalyzerProcessor.inferType(processor, variable, variable.getName(), scopeHolder, exitPoint)
            val inferredType = processor.type

            // Removes variable signatures that name this same variable. The substring drops the
            // two-character signature prefix before the name is compared.
            val typeWithoutVariableSignature = inferredType.filterOut { t: String? ->
                if (PhpTypeSignatureKey.VARIABLE.isSigned(t)) {
                    val s = t!!.substring(2)
                    if (PhpLangUtil.equalsVariableNames(s, variable.getName())) {
                        return@filterOut true
                    }
                }
                false
            }
            // Example: an inferred set of {int, self-signature} filters down to {int}. The sizes
            // differ (2 vs 1), so the variable's own type is added to int. An empty inference also
            // falls back to adding the variable's own type.
            val originalDeclarationReached = (typeWithoutVariableSignature.size() != inferredType.size())
                    || inferredType.isEmpty
            return if (originalDeclarationReached)
                PhpType().add(typeWithoutVariableSignature).add(variable.getType()) else
                typeWithoutVariableSignature
        }

        // This path is reached when there is no scope holder or no access instruction.
        return variable.getType()
    }

    private fun isFirstWrite(node: ASTNode): Boolean {
        val psi = node.psi as PhpPsiElement
        return isFirstWrite(psi)
    }

    private fun isFirstWrite(variable: PhpPsiElement): Boolean {
        // If no declarations are collected, resolveFirstWrite returns null and the check is false.
        return variable == resolveFirstWrite(variable)
    }

    private fun resolveFirstWrite(variable: PhpPsiElement): PhpNamedElement? {
        val first = VariableImpl.collectDeclarations(variable, false, variable.getName())
        return first.firstOrNull()
    }

    override fun createStub(psi: Variable, parentStub: StubElement<out PsiElement?>?): PhpVariableStub {
        val type = inferredAssignedTypeToGlobalVariable(psi)
        val name = psi.getName()
        // A later write takes its expression type from the first write's inferred assigned type.
        // If the first write is not a Variable, the safe cast yields null, which gives
        // PhpType.EMPTY.
        val expressionType = if (isFirstWrite(psi)) psi.getType() else inferredAssignedTypeToGlobalVariable(resolveFirstWrite(psi) as? Variable)
        return PhpVariableStubImpl(
            parentStub, PhpElementTypes.VARIABLE, StringRef.fromString(name), expressionType, type,
            PhpNamedStubBase.packDocCommentPresence(psi), collectFilePathsFromLastWriters(psi)
        )
    }

    override fun createPsi(stub: PhpVariableStub): Variable {
        return VariableImpl(stub)
    }

    override fun shouldCreateStub(node: ASTNode): Boolean {
        return isApplicableForStub(node)
    }
}
