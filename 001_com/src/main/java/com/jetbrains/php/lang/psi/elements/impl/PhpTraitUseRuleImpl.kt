/*
 * Implements the PHP trait use rule inside a class's `use` block: either an alias (`foo as bar`)
 * or a conflict resolution (`A::foo insteadof B`). Members with stub data read the green stub
 * first and fall back to the AST only when no stub is loaded. getMethod builds a fake Method
 * element, caches it until the next PSI change, and that element delegates almost everything to
 * the real method it finds through PhpIndex. A qualified reference is looked up by its own
 * signature. An unqualified one is searched in the enclosing class's used traits, in order.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.RenameableFakePsiElement
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.Processor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScope
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpReference
import com.jetbrains.php.lang.psi.elements.PhpReturnType
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.elements.PhpUseList
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import org.jetbrains.annotations.NonNls
import javax.swing.Icon

/**
 * Stub-backed element: isInsteadOf, getAccess, getTraitNames and getOverriddenMethodFqns prefer
 * the green stub, and the remaining members read the AST or resolve references.
 */
class PhpTraitUseRuleImpl : PhpNamedElementImpl<PhpTraitUseRuleStub>, PhpTraitUseRule {
    override fun toString(): String {
        return "TraitUseRule[" + getText() + "]"
    }

    constructor(node: ASTNode) : super(node)

    constructor(stub: PhpTraitUseRuleStub) : super(stub, PhpStubElementTypes.TRAIT_USE_RULE)

    override fun accept(visitor: PsiElementVisitor) {
        if (visitor is PhpElementVisitor) {
            visitor.visitPhpTraitUseRule(this)
        } else {
            visitor.visitElement(this)
        }
    }

    /**
     * Callers must use this accessor, because getElementType below always throws.
     */
    override fun getIElementType(): IElementType {
        return super.getIElementType()
    }

    /**
     * Renaming changes only the alias: the name node is swapped for the name node of a freshly
     * built constant reference. A rule without an alias, or a rename to the same name, leaves the
     * tree as it is, and this is returned in every case.
     */
    @Throws(IncorrectOperationException::class)
    override fun setName(@NonNls name: String): PsiElement {
        val nameNode: ASTNode? = getNameNode()
        if (nameNode != null && name != getName()) {
            val node: ASTNode = PhpPsiElementFactory.createConstantReference(getProject(), name).nameNode!!
            nameNode.getTreeParent().replaceChild(nameNode, node)
        }
        return this
    }

    /**
     * Alias when present, otherwise the referenced method's name, otherwise an empty string; `foo
     * as bar` gives "bar", `A::foo insteadof B` gives "foo".
     */
    override fun getName(): String {
        val nameNode: ASTNode? = getNameNode()
        if (nameNode != null) {
            return super.getName()
        } else {
            val reference: MethodReference? = getOriginalReference()
            return reference?.getName() ?: ""
        }
    }

    override fun getType(): PhpType {
        return PhpType.EMPTY
    }

    /**
     * Resolves the method reference directly and yields null when there is no reference or it
     * resolves to nothing.
     */
    override fun getOriginal(): Method? {
        var result: PsiElement? = null
        val reference: MethodReference? = getOriginalReference()
        if (reference != null) {
            result = reference.resolve()
        }
        return result as Method?
    }

    /**
     * Unlike getName, there is no fallback here: a rule without its own name node has no alias.
     */
    override fun getAlias(): String? {
        return if (getNameNode() != null) super.getName() else null
    }

    /**
     * Without a stub, the rule counts as conflict resolution when the `insteadof` keyword is one
     * of its direct child tokens.
     */
    override fun isInsteadOf(): Boolean {
        val stub: PhpTraitUseRuleStub? = getGreenStub()
        if (stub != null) {
            return stub.isConflictResolution()
        }

        return getNode().findChildByType(PhpTokenTypes.kwINSTEADOF) != null
    }

    /**
     * The fake element is cached on this rule and dropped on any PSI modification, so repeated
     * calls between edits return the same instance.
     */
    override fun getMethod(): Method? {
        return CachedValuesManager.getManager(getProject()).getCachedValue(this) {
            CachedValueProvider.Result.create(
                getMethodsInternal(),
                PsiModificationTracker.MODIFICATION_COUNT
            )
        }
    }

    private fun getMethodsInternal(): Method? {
        // A rule with no method reference has nothing to point at.
        val reference = originalReference ?: return null

        // A qualified reference (Trait::method) is resolved through its own signature
        if (reference.getFirstPsiChild() is ClassReference) {
            // The qualified reference's signature lets the fake element find the method through
            // the index on its own.
            val signature = reference.getSignature()
            return TraitUseRuleRenameableFakePsiElement(signature)
        } else {
            // An unqualified name depends on the class using the traits; the non-null assertion
            // assumes the rule sits inside a class.
            val aClass = PhpPsiUtil.getParentOfClass(this, PhpClass::class.java)!!
            val name = reference.getName() ?: return null
            val traits: Array<PhpClass> = aClass.getTraits()
            // Each used trait becomes one CLASS signature, and the signatures are joined with '|';
            // for traits A and B that is the signature of A, a '|', then the signature of B,
            // searched in that order later.
            val usedTraits = traits.asSequence()
                .map { it: PhpClass -> PhpTypeSignatureKey.CLASS.sign(it.fqn) }
                .joinToString("|")
            // A class with no traits leaves no place to search, so no method is produced.
            if (usedTraits.isEmpty()) return null;

            return NonAbsoluteTraitUseRuleRenameableFakePsiElement(usedTraits, name)
        }
    }

    /**
     * With a stub, its stored list is returned as is. Otherwise only `insteadof` rules have
     * overrides, each excluded trait joined to the method name. For `A::foo insteadof B, C` with B
     * and C in the global namespace, the result is "\B.foo" and "\C.foo".
     */
    override fun getOverriddenMethodFqns(): Collection<String> {
        val stub = getGreenStub()
        return when {
            (stub != null)  -> stub.getOverriddenMethodFQNs().toList()
            !isInsteadOf() -> emptyList()
            else -> {
                val methodReference = originalReference ?: return emptyList()
                val name = methodReference.getName() ?: return emptyList()
                overrides.map { "${it.fqn}.${name}" }
            }
        }
    }

    /**
     * Without a stub, the access is read from this rule's node in the same way MethodImpl reads it
     * for methods.
     */
    override fun getAccess(): PhpModifier.Access {
        val stub: PhpTraitUseRuleStub? = getGreenStub()
        if (stub != null) {
            return stub.getAccess()
        }

        return MethodImpl.getAccess(this.node)
    }

    /**
     * Without a stub, names come from every declaration of the enclosing use list that has a
     * target reference. A reference without an FQN contributes "\", and declarations without a
     * target are skipped.
     */
    override fun getTraitNames(): Array<String> {
        val stub: PhpTraitUseRuleStub? = getGreenStub()
        if (stub != null) {
            return stub.getTraitNames()
        }

        val names: MutableList<String> = ArrayList()
        val use: PhpUseList = PhpPsiUtil.getParentOfClass(this, PhpUseList::class.java)!!
        for (declaration in use.declarations) {
            val reference: PhpReference? = declaration.getTargetReference()
            if (reference != null) {
                names.add(reference.fqn ?: "\\")
            }
        }

        return names.toTypedArray()
    }

    /**
     * Only a direct child counts, so the first MethodReference found under the rule is the
     * original.
     */
    override fun getOriginalReference(): MethodReference? {
        return PsiTreeUtil.getChildOfType(this, MethodReference::class.java)
    }

    /**
     * Only direct children are collected, so the trait name inside the method reference itself
     * (`A` in `A::foo`) is excluded. No children gives an empty list.
     */
    override fun getOverrides(): Collection<ClassReference> {
        val classReferences =
            PsiTreeUtil.getChildrenOfType(this, ClassReference::class.java)
        return classReferences?.toList() ?: emptyList()
    }

    /**
     * The reference text gets a leading backslash unless it already has one: "A::foo" becomes
     * "\A::foo", and a missing reference gives "\".
     */
    override fun getFQN(): String {
        val text = originalReference?.text ?: ""
        return if (StringUtil.startsWithChar(text, '\\')) text else "\\$text"

    }

    /**
     * Always throws, so any caller must switch to getIElementType.
     */
    @Deprecated("Deprecated in StubBasedPsiElement")
    override fun getElementType(): IStubElementType<*, *> {
        throw UnsupportedOperationException("Use getIElementType() instead")
    }

    /**
     * Name, name identifier, access and text offset come from the rule, so an alias and a changed
     * visibility show through. Everything else comes from the original method, with fixed defaults
     * when it cannot be found.
     */
    open inner class TraitUseRuleRenameableFakePsiElement(private val sig: String) :
        RenameableFakePsiElement(this@PhpTraitUseRuleImpl), Method {
        override fun getTextOffset(): Int {
            return this@PhpTraitUseRuleImpl.getTextOffset()
        }

        /**
         * Recursion is guarded per rule: re-entering for the same rule returns null instead of
         * looping. Dumb mode also gives null, because the index is not queried then. The lookup is
         * repeated on every call.
         */
        fun getOriginal(): Method? {
            return RecursionManager.doPreventingRecursion(this@PhpTraitUseRuleImpl, false,
                {
                    if (!DumbService.isDumb(getProject())) getOriginalMethod(sig) else null
                }
            )
        }

        /**
         * Only the first Method among the index results is used, and non-method results are
         * skipped.
         */
        protected open fun getOriginalMethod(sig: String): Method? {
            val methods = PhpIndex.getInstance(getProject()).getBySignature(sig)

            for (method in methods) {
                if (method is Method) {
                    return method
                }
            }

            return null
        }

        override fun getMethodType(allowAmbiguity: Boolean): Method.MethodType {
            return getOriginal()?.getMethodType(allowAmbiguity) ?: Method.MethodType.UNDEFINED
        }

        override fun isStatic(): Boolean {
            return getOriginal()?.isStatic() ?: false
        }

        override fun isFinal(): Boolean {
            return getOriginal()?.isFinal() ?: false
        }

        override fun isAbstract(): Boolean {
            return getOriginal()?.isAbstract() ?: false
        }

        override fun isReturningByReference(): Boolean {
            return getOriginal()?.isReturningByReference() ?: false
        }

        /**
         * Visibility follows the rule, not the original, so `foo as protected` reports protected.
         */
        override fun getAccess(): PhpModifier.Access {
            return this@PhpTraitUseRuleImpl.getAccess()
        }

        override fun getParameters(): Array<Parameter?> {
            val original = getOriginal()
            return original?.getParameters() ?: Parameter.EMPTY_ARRAY
        }

        override fun getParameter(index: Int): Parameter? {
            return getOriginal()?.getParameter(index)
        }

        override fun getParameter(name: String?): Parameter? {
            return getOriginal()?.getParameter(name)
        }

        override fun hasRefParams(): Boolean {
            return getOriginal()?.hasRefParams() ?: false
        }

        override fun isClosure(): Boolean {
            return false
        }

        /**
         * The interactive flag is not passed on; the original is always asked with false.
         */
        override fun getLocalType(interactive: Boolean): PhpType {
            return getOriginal()?.getLocalType(false) ?: PhpType.EMPTY
        }

        override fun getReturnType(): PhpReturnType? {
            return getOriginal()?.getReturnType()
        }

        override fun getTypeDeclaration(): PhpReturnType? {
            return getOriginal()?.getTypeDeclaration()
        }

        override fun getAttributes(): Collection<PhpAttribute> {
            return emptyList()
        }

        override fun getContainingClass(): PhpClass? {
            return getOriginal()?.containingClass
        }

        /**
         * Merges the rule's access with the original's abstractness and state; with no original
         * the default is public, implemented and dynamic.
         */
        override fun getModifier(): PhpModifier {
            val modifier = getOriginal()?.getModifier()
            if (modifier != null) {
                return PhpModifier.instance(this.getAccess(), modifier.getAbstractness(), modifier.getState())
            }
            return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC
        }

        override fun getNameNode(): ASTNode? {
            return getOriginal()?.nameNode
        }

        override fun getDocComment(): PhpDocComment? {
            return getOriginal()?.docComment
        }

        override fun processDocs(processor: Processor<PhpDocComment?>) {
            getOriginal()?.processDocs(processor)
        }

        /**
         * With no original, the FQN falls back to "\".
         */
        override fun getFQN(): String {
            return getOriginal()?.getFQN() ?: "\\"
        }

        override fun getNamespaceName(): String {
            return getOriginal()?.namespaceName ?: "\\"
        }

        override fun isDeprecated(): Boolean {
            return getOriginal()?.isDeprecated ?: false
        }

        override fun isInternal(): Boolean {
            return getOriginal()?.isInternal ?: false
        }

        /**
         * With no original this comes from the empty scope built by getScope.
         */
        override fun getControlFlow(): PhpControlFlow {
            return getScope().getControlFlow()
        }

        override fun getScope(): PhpScope {
            return getOriginal()?.getScope() ?: PhpTraitUseRuleEmptyScope()
        }

        override fun toString(): String {
            return "TraitUseRuleMethod " + getName() + " " + getAccess()
        }

        override fun getPredefinedVariables(): Set<CharSequence> {
            return getOriginal()?.predefinedVariables ?: emptySet()
        }

        override fun getFirstPsiChild(): PhpPsiElement? {
            return getOriginal()?.firstPsiChild
        }

        override fun getNextPsiSibling(): PhpPsiElement? {
            return getOriginal()?.nextPsiSibling
        }

        override fun getPrevPsiSibling(): PhpPsiElement? {
            return getOriginal()?.prevPsiSibling
        }

        override fun getType(): PhpType {
            return getOriginal()?.type ?: PhpType.EMPTY
        }

        override fun getNameIdentifier(): PsiElement? {
            return this@PhpTraitUseRuleImpl.getNameIdentifier()
        }

        /**
         * The fake element is valid only while its original can be found and is itself valid.
         */
        override fun isValid(): Boolean {
            return getOriginal()?.isValid() ?: false
        }

        /**
         * Uses the rule's name, so an alias replaces the original method name.
         */
        override fun getName(): String {
            return this@PhpTraitUseRuleImpl.getName()
        }

        override fun getNameCS(): String {
            return getName()
        }

        override fun getTypeName(): String {
            return PhpBundle.message("trait.use.rule.type.name")
        }

        override fun getIcon(): Icon? {
            return getOriginal()?.getIcon()
        }

        override fun getDocExceptions(): Collection<String> {
            return getOriginal()?.docExceptions ?: emptySet()
        }
    }

    /**
     * Here the signature passed to the base class is the joined trait list, and originalName is
     * the method name from the unqualified reference.
     */
    inner class NonAbsoluteTraitUseRuleRenameableFakePsiElement(
        containingClassSig: String,
        private val originalName: String
    ) : TraitUseRuleRenameableFakePsiElement(containingClassSig) {
        // The signature lists the used traits separated by '|'; the first trait declaring the method wins
        override fun getOriginalMethod(sig: String): Method? {
            // One set is shared by every findMethodByName call in a single search.
            val processedClasses: MutableSet<PhpClass?> = mutableSetOf<PhpClass?>()
            val index = PhpIndex.getInstance(getProject())
            // The sequence is lazy and stops at the first trait that yields the method; with
            // traits A and B both declaring foo, A's foo is returned and B is never searched.
            return sig.splitToSequence('|')
                .flatMap { index.getBySignature(it).asSequence() }
                .filterIsInstance<PhpClass>()
                .filter { it.isTrait }
                .map { p: PhpClass -> p.findMethodByName(originalName, processedClasses) }
                .firstOrNull { it != null }
        }
    }
}
