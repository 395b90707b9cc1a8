/*
 * Intention that adds PHP 8.4 property hooks to a property for every hook type it still lacks.
 * collectMissingHooks starts from all hook types and removes those already present as hooks. It
 * drops GET when getter methods exist and SET when setter methods exist. isElementApplicable
 * offers the action only at PHP 8.4 or above, for properties that are not abstract, constant,
 * readonly or static, and only while something is missing. invoke then either inserts the new
 * hooks into the existing hooks block or builds a new block after the field.
 */
package com.jetbrains.php.lang.intentions

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl

class PhpAddPropertyHooksIntention : PsiUpdateModCommandAction<Field>(Field::class.java) {

  /**
   * The action context and updater are not used; all edits are made through the field itself.
   */
  override fun invoke(context: ActionContext, field: Field, updater: ModPsiUpdater) {
    invoke(field)
  }

  fun invoke(field: Field) {
    val missingHooks = collectMissingHooks(field)

    val hooksContainer = FieldImpl.getPropertyHooksContainer(field)
    if (hooksContainer != null) {
      // Extend an existing property hooks container
      extendHooks(hooksContainer, field, missingHooks)
    } else {
      // Generate a new hooks container
      createHooks(field, missingHooks)
    }
  }

  override fun getFamilyName(): String {
    return PhpBundle.message("add.property.hooks")
  }

  override fun isElementApplicable(element: Field, context: ActionContext): Boolean =
    isElementApplicable(element)

  fun isElementApplicable(element: Field): Boolean {
    // Only available for PHP 8.4 or newer
    val phpVersion = PhpLanguageLevel.current(element.getProject())
    // Property hooks are a PHP 8.4 feature, so older language levels never see the intention.
    if (!phpVersion.isAtLeast(PhpLanguageLevel.PHP840)) return false

    // Do not allow property hooks for abstract properties
    if (element.isAbstract) return false

    // Do not allow property hooks for constants
    if (element.isConstant) return false

    // Do not allow property hooks for readonly/static properties
    if (element.isReadonly || element.modifier.isStatic) return false

    // Only allow property hooks when some hook is still missing
    return collectMissingHooks(element).isNotEmpty()
  }

  /**
   * Each hook is generated as separate PSI, and only its text is used. The texts are joined with
   * newlines and parsed again as one hooks block. The trailing semicolon is removed before the
   * block is placed after the field, so the result reads as a property followed by its hook block.
   */
  fun createHooks(field: Field, hookTypes: Set<PhpPropertyHook.PhpPropertyHookType>) {
    val body = hookTypes.joinToString("\n") { PhpPsiElementFactory.createPropertyHook(field.project, it, field.name).text }
    val container = PhpPsiElementFactory.createPropertyHooks(field.project, body)
    attemptRemoveTrailingSemicolon(field)
    field.parent.addAfter(container, field)
  }

  /**
   * The closing brace is looked up in the passed container, but each hook is added to the
   * container fetched again from the field. If that lookup returns null, the hook is skipped. Each
   * hook goes just before the closing brace, so the new hooks follow the iteration order of the
   * set.
   */
  fun extendHooks(container: PsiElement, field: Field, hookTypes: Set<PhpPropertyHook.PhpPropertyHookType>) {
    hookTypes.forEach { type ->
      val hook = PhpPsiElementFactory.createPropertyHook(field.project, type, field.name)
      val hookDefinitionRBrace = PhpPsiUtil.getChildOfType(container, PhpTokenTypes.chRBRACE)
      val extendContainer = FieldImpl.getPropertyHooksContainer(field)
      extendContainer?.addBefore(hook, hookDefinitionRBrace)
    }
  }

  /**
   * For example, a property that already has a get hook and a setter method loses both GET and
   * SET, leaving only any other hook types.
   */
  private fun collectMissingHooks(field: Field): MutableSet<PhpPropertyHook.PhpPropertyHookType> {
    // Start from all hook types
    val hookTypes = PhpPropertyHook.PhpPropertyHookType.values().toMutableSet()

    // Remove existing hooks
    val existingHooks = field.propertyHooksList.map { it.hookType }
    hookTypes.removeAll(existingHooks)

    // Remove get hook if getter already exists
    val getters = PhpAccessorsGenerator(field).findGetters()
    if (getters.isNotEmpty()) {
      hookTypes.remove(PhpPropertyHook.PhpPropertyHookType.GET)
    }

    // Remove set hook if setter already exists
    val setters = PhpAccessorsGenerator(field).findSetters()
    if (setters.isNotEmpty()) {
      hookTypes.remove(PhpPropertyHook.PhpPropertyHookType.SET)
    }

    return hookTypes
  }

  /**
   * Only a semicolon that is the next non-whitespace sibling is deleted; anything else leaves the
   * field unchanged.
   */
  private fun attemptRemoveTrailingSemicolon(field: Field) {
    val nextElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(field, true) ?: return
    if (PhpPsiUtil.isOfType(nextElement, PhpTokenTypes.opSEMICOLON)) nextElement.delete()
  }
}
