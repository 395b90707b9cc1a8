/*
 * Represents a PHP class alias as a class element that has no syntax tree of its own. It resolves
 * the aliased class by name through the PHP index, following chains of aliases, and forwards
 * almost every class query to that resolved class. When nothing resolves, each forwarding member
 * falls back to an empty or false default. The alias's name, text position and renaming come from
 * the lazily supplied function reference, read through the registered class alias providers.
 * Equality and hashing depend only on the two names and the file.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.FakePsiElement
import com.intellij.util.ArrayUtil
import com.intellij.util.Processor
import com.intellij.util.containers.JBIterable
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.PhpIcons
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.PhpPresentationUtil
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.ExtendsList
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ImplementsList
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassAlias
import com.jetbrains.php.lang.psi.elements.PhpEnumCase
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpClassStub
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

import java.util.Collections
import java.util.HashSet

import javax.swing.Icon

import kotlin.Lazy

/**
 * aliasFqn is the name this element answers to, originalFqn is the name looked up in the index,
 * and file is used only to find the containing PSI file; project and the reference take no part in
 * equality.
 */
class PhpClassAliasImpl(private val aliasFqn: String,
                        private val originalFqn: String,
                        private val project: Project,
                        private val file: VirtualFile,
                        referenceProvider: Lazy<FunctionReference?>) : FakePsiElement(), PhpClassAlias {

  /**
   * The provider runs once, on first read, through Kotlin property delegation; a null reference
   * leaves the name node, text range and parent null and turns setName into a no-op.
   */
  private val reference: FunctionReference? by referenceProvider

  /**
   * Works as one step of the chain walk, with visited already holding this alias; an alias found
   * by the lookup continues the walk with that set.
   */
  private fun computeOriginalClass(visited: Set<PhpClassAlias>): PhpClass? {
    val index = PhpIndex.getInstance(project)
    // singleOrNull yields null both when no class matches and when several do, so an ambiguous
    // original name resolves to nothing.
    var result = index.getAnyByFQN(originalFqn).singleOrNull()

    // Example cycle A to B to A: A passes {A}, B's step passes {A, B}, and A then finds itself in
    // the set and returns null.
    if (result is PhpClassAliasImpl) {
      result = result.getOriginalClassInternal(visited)
    }

    return result
  }

  /**
   * Nothing is cached, so every delegating member below repeats the index lookup on each call.
   */
  override fun getOriginal(): PhpClass? {
    return getOriginalClassInternal(setOf())
  }

  // visited guards against cyclic alias chains
  private fun getOriginalClassInternal(visited: Set<PhpClassAlias>): PhpClass? {
    // No lookup is made while indexes are being built in dumb mode; the alias then behaves as if
    // unresolved.
    return if (DumbService.isDumb(project) || visited.contains(this)) {
      null
    } else computeOriginalClass(visited + this)
  }

  /**
   * PHP visitors see the alias as a class through visitPhpClass; other visitors get the default
   * FakePsiElement handling.
   */
  override fun accept(visitor: PsiElementVisitor) {
    if (visitor is PhpElementVisitor) {
      visitor.visitPhpClass(this)
    }
    else {
      super.accept(visitor)
    }
  }

  /**
   * The type is built from the alias name, not from the original class's name.
   */
  override fun getType(): PhpType {
    return PhpType().add(fqn).createImmutableType()
  }

  override fun getProject(): Project {
    return project
  }

  /**
   * The first provider that recognizes the reference as an alias declaration supplies the node, so
   * provider order decides. The result is null when no provider matches.
   */
  override fun getNameNode(): ASTNode? {
    reference?.let {
      for (provider in PhpClassAliasUtil.getClassAliasProviders()) {
        if (provider.isClassAliasDeclaration(it)) {
          return provider.getNameNode(it)
        }
      }
    }

    return null
  }

  override fun getNameIdentifier(): PsiElement? {
    return nameNode?.psi
  }

  /**
   * The range spans the whole declaring reference, while the offset below points at the name node
   * and falls back to 0 without one.
   */
  override fun getTextRange(): TextRange? {
    return reference?.textRange
  }

  override fun getTextOffset(): Int {
    return nameNode?.startOffset ?: 0
  }

  override fun getFQN(): String {
    return aliasFqn
  }

  /**
   * Derived from the alias name, so the original class's short name never appears here; getNameCS
   * returns the same text.
   */
  override fun getName(): String {
    return PhpLangUtil.toShortName(fqn)
  }

  override fun getNameCS(): String {
    return getName()
  }

  override fun getNamespaceName(): String {
    return PhpLangUtil.getParentNamespaceFQN(fqn)
  }

  override fun getPresentableFQN(): String {
    return PhpLangUtil.toPresentableFQN(fqn)
  }

  /**
   * Without a resolved original the alias reports the PUBLIC_IMPLEMENTED_DYNAMIC modifier; the
   * flag queries below report false instead.
   */
  override fun getModifier(): PhpModifier {
    return original?.modifier ?: PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC
  }

  override fun isDeprecated(): Boolean {
    return original?.isDeprecated ?: false
  }

  override fun isInternal(): Boolean {
    return original?.isInternal ?: false
  }

  override fun isAnonymous(): Boolean {
    return false
  }

  override fun isInterface(): Boolean {
    return original?.isInterface ?: false
  }

  override fun isEnum(): Boolean {
    return original?.isEnum ?: false
  }

  /**
   * Unlike isEnum and getEnumCases, this does not consult the original; it returns PhpType.EMPTY
   * in every case.
   */
  override fun getBackedEnumType(): PhpType {
    return PhpType.EMPTY
  }

  override fun getEnumCases(): Collection<PhpEnumCase> {
    return original?.enumCases ?: Collections.emptyList()
  }

  override fun isTrait(): Boolean {
    return original?.isTrait ?: false
  }

  override fun isAbstract(): Boolean {
    return original?.isAbstract ?: false
  }

  override fun isFinal(): Boolean {
    return original?.isFinal ?: false
  }

  override fun isReadonly(): Boolean {
    return original?.isReadonly ?: false
  }

  /**
   * Looked up from the virtual file on each call, so the result can be null if PsiManager finds no
   * PSI file for it.
   */
  override fun getContainingFile(): PsiFile? {
    return PsiManager.getInstance(project).findFile(file)
  }

  /**
   * Both this and isValid return true unconditionally, without checking the reference or the file.
   */
  override fun isWritable(): Boolean {
    return true
  }

  override fun isValid(): Boolean {
    return true
  }

  /**
   * The declaring function reference serves as the parent; getDocComment climbs one level further
   * from it.
   */
  override fun getParent(): FunctionReference? {
    return reference
  }

  override fun getStub(): PhpClassStub? {
    return null
  }

  override fun getAttributes(): Collection<PhpAttribute> {
    return original?.attributes ?: Collections.emptyList()
  }

  /**
   * The alias has no PSI children or siblings of its own, so tree navigation stops here.
   */
  override fun getFirstPsiChild(): Nothing? {
    return null
  }

  override fun getNextPsiSibling(): Nothing? {
    return null
  }

  override fun getPrevPsiSibling(): Nothing? {
    return null
  }

  /**
   * Each call builds a new element, and its references are read from the original's extends list
   * when queried, not when the element is created.
   */
  override fun getExtendsList(): ExtendsList {
    return object : FakePsiElement(), ExtendsList {
      override fun getParent(): PhpClassAliasImpl {
        return this@PhpClassAliasImpl
      }

      override fun getReferenceElements(): List<ClassReference> {
        return original?.extendsList?.referenceElements ?: Collections.emptyList()
      }

      override fun getFirstPsiChild(): Nothing? {
        return null
      }

      override fun getNextPsiSibling(): Nothing? {
        return null
      }

      override fun getPrevPsiSibling(): Nothing? {
        return null
      }
    }
  }

  /**
   * Built the same way as the extends list, with its parent set to this alias and its references
   * taken from the original at query time.
   */
  override fun getImplementsList(): ImplementsList {
    return object : FakePsiElement(), ImplementsList {
      override fun getParent(): PhpClassAliasImpl {
        return this@PhpClassAliasImpl
      }

      override fun getReferenceElements(): List<ClassReference> {
        return original?.implementsList?.referenceElements ?: Collections.emptyList()
      }

      override fun getFirstPsiChild(): Nothing? {
        return null
      }

      override fun getNextPsiSibling(): Nothing? {
        return null
      }

      override fun getPrevPsiSibling(): Nothing? {
        return null
      }
    }
  }

  /**
   * Superclass data is read from the original, so for an unresolved alias the super name, FQN and
   * class are all null.
   */
  override fun getSuperName(): String? {
    return original?.superName
  }

  override fun getSuperFQN(): String? {
    return original?.superFQN
  }

  override fun getSuperClass(): PhpClass? {
    return original?.superClass
  }

  override fun getSuperClasses(): Collection<PhpClass> {
    return original?.superClasses ?: Collections.emptyList()
  }

  override fun getInterfaceNames(): Array<String> {
    return original?.interfaceNames ?: ArrayUtil.EMPTY_STRING_ARRAY
  }

  override fun getImplementedInterfaces(): Array<PhpClass> {
    return original?.implementedInterfaces ?: emptyArray()
  }

  override fun getImplicitEnumInterfaces(): Collection<PhpClass> {
    return original?.implicitEnumInterfaces ?: Collections.emptyList()
  }

  override fun hasTraitUses(): Boolean {
    return original?.hasTraitUses() ?: false
  }

  override fun getTraitNames(): Array<String> {
    return original?.traitNames ?: ArrayUtil.EMPTY_STRING_ARRAY
  }

  override fun getTraits(): Array<PhpClass> {
    return original?.traits ?: emptyArray()
  }

  override fun traitUseRules(): JBIterable<PhpTraitUseRule> {
    return original?.traitUseRules() ?: JBIterable.empty()
  }

  override fun getMixinNames(): Array<String> {
    return original?.mixinNames ?: ArrayUtil.EMPTY_STRING_ARRAY
  }

  override fun getMixins(): Array<PhpClass> {
    return original?.mixins ?: emptyArray()
  }

  override fun hasGenericMixins(): Boolean {
    return original?.hasGenericMixins() ?: false
  }

  /**
   * The generic instantiation type is forwarded unchanged; an empty array comes back when the
   * alias does not resolve.
   */
  override fun getMixinsIncludingGeneric(genericInstantiationType: String?): Array<PhpClass> {
    return original?.getMixinsIncludingGeneric(genericInstantiationType) ?: emptyArray()
  }

  override fun getSupers(): Array<PhpClass> {
    return original?.supers ?: emptyArray()
  }

  override fun getFields(): Collection<Field> {
    return original?.fields ?: emptyList()
  }

  override fun getOwnFields(): Array<Field> {
    return original?.ownFields ?: emptyArray()
  }

  override fun getOwnFields(dynamicFieldsOnlyFromConstructor: Boolean): Array<Field> {
    return original?.getOwnFields(dynamicFieldsOnlyFromConstructor) ?: emptyArray()
  }

  override fun getMethods(): Collection<Method> {
    return original?.methods ?: emptyList()
  }

  override fun getOwnMethods(): Array<Method> {
    return original?.ownMethods ?: emptyArray()
  }

  override fun hasStaticMembers(): Boolean {
    return original?.hasStaticMembers() ?: false
  }

  override fun hasOwnStaticMembers(): Boolean {
    return original?.hasOwnStaticMembers() ?: false
  }

  override fun getConstructor(): Method? {
    return original?.constructor
  }

  override fun getOwnConstructor(): Method? {
    return original?.ownConstructor
  }

  override fun findMethodByName(name: CharSequence?): Method? {
    return original?.findMethodByName(name)
  }

  /**
   * The caller's visited collection is passed through untouched, so recursion guarding stays with
   * the original class.
   */
  override fun findMethodByName(name: CharSequence?, visited: MutableCollection<PhpClass>?): Method? {
    return original?.findMethodByName(name, visited)
  }

  override fun findMethodsByName(name: CharSequence?): Collection<Method> {
    return original?.findMethodsByName(name) ?: Collections.emptyList()
  }

  override fun findMethodsByName(name: CharSequence?, visited: HashSet<PhpClass>?): Collection<Method> {
    return original?.findMethodsByName(name, visited) ?: Collections.emptyList()
  }

  override fun findOwnMethodByName(name: CharSequence?): Method? {
    return original?.findOwnMethodByName(name)
  }

  /**
   * findConstant is forwarded as given, so constant and field lookups follow the original's rules.
   */
  override fun findFieldByName(name: CharSequence?, findConstant: Boolean): Field? {
    return original?.findFieldByName(name, findConstant)
  }

  override fun getTypeAwareImplicitEnumInterfaces(): Collection<PhpClass> {
    return original?.typeAwareImplicitEnumInterfaces ?: Collections.emptyList()
  }

  override fun findOwnFieldByName(name: CharSequence?, findConstant: Boolean): Field? {
    return original?.findOwnFieldByName(name, findConstant)
  }

  /**
   * Falls back to PhpOverloadedMethods.EMPTY rather than null when the original is missing.
   */
  override fun findOwnMethodsByName(name: CharSequence?): PhpClass.PhpOverloadedMethods {
    return original?.findOwnMethodsByName(name) ?: PhpClass.PhpOverloadedMethods.EMPTY
  }

  override fun hasMethodTags(): Boolean {
    return original?.hasMethodTags() ?: false
  }

  override fun hasPropertyTags(): Boolean {
    return original?.hasPropertyTags() ?: false
  }

  override fun hasConstructorFields(): Boolean {
    return original?.hasConstructorFields() ?: false
  }

  /**
   * Returns null if the name is unchanged. Otherwise the first provider that recognizes the
   * reference renames the name node, and the reference, not this alias, is returned. It also
   * returns null when there is no reference, no name node or no matching provider.
   */
  override fun setName(newName: String): PsiElement? {
    if (name != newName) {
      reference?.let {
        nameNode?.let { node ->
          for (provider in PhpClassAliasUtil.getClassAliasProviders()) {
            if (provider.isClassAliasDeclaration(it)) {
              provider.setName(node, newName, project)
              return it
            }
          }
        }
      }
    }

    return null
  }

  override fun getDocComment(): PhpDocComment? {
    // The doc comment belongs to whatever PhpPsiElement encloses the declaring reference, so an
    // alias created without a reference, or under a non-PHP parent, has none.
    val docHolder = parent?.parent as? PhpPsiElement
    return docHolder?.let { PhpPsiUtil.getDocCommentFor(it) }
  }

  override fun processDocs(processor: Processor<PhpDocComment>) {
    // The walk goes through the hierarchy from this alias, and every member here delegates to the
    // original class. The result of each processor call goes back to the walk: true walks on,
    // false stops it.
    PhpClassHierarchyUtils.processSuperClasses(this, true, false) { superClass ->
      val comment = superClass.docComment
      processor.process(comment)
    }
  }

  /**
   * Uses the original's icon when resolved and the plain class icon otherwise; the open flag in
   * the overload below is ignored.
   */
  override fun getIcon(): Icon {
    return original?.icon ?: PhpIcons.CLASS
  }

  override fun getIcon(open: Boolean): Icon {
    return getIcon()
  }

  /**
   * Presentation is built from this alias, so it shows the alias names rather than the original's.
   */
  override fun getPresentation(): ItemPresentation? {
    return PhpPresentationUtil.getClassPresentation(this)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing runtime classes exactly means a subclass instance never equals a
    // PhpClassAliasImpl.
    if (javaClass != other?.javaClass) return false

    other as PhpClassAliasImpl

    // Two instances created separately for the same declaration in the same file compare equal
    // even when their references differ.
    if (aliasFqn != other.aliasFqn) return false
    if (originalFqn != other.originalFqn) return false
    if (file != other.file) return false

    return true
  }

  override fun hashCode(): Int {
    // Combines the same three fields that equals compares, so equal aliases always produce equal
    // hashes.
    var result = aliasFqn.hashCode()
    result = 31 * result + originalFqn.hashCode()
    result = 31 * result + file.hashCode()
    return result
  }
}
