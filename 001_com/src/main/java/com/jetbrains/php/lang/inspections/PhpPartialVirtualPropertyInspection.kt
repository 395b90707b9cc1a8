/*
 * Checks each property access in PHP 8.4+ code against the hooks of the virtual property it
 * resolves to. For every resolved field and each of its super fields, the hook types are collected
 * into one set, while a shared flag records whether any field in that chain is not virtual. Only
 * when some field resolved and none was non-virtual does validate decide whether the access is a
 * write or a read and report a missing set or get hook.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Reports access to virtual properties that lack the matching hook.
 *
 * For properties with only a get hook, writes are prohibited while reads are permitted. 
 * Conversely, for properties with only a set hook, reads are prohibited while writes are permitted.
 * 
 */
class PhpPartialVirtualPropertyInspection : PhpInspection() {
    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP840
    }

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpFieldReference(fieldReference: FieldReference) {
               inspectFieldReference(fieldReference, holder)
            }
        }
    }

    /**
     * Hook types are merged across all resolved fields and their parents, so a get hook in a
     * parent and a set hook in a child count as both present.
     */
    private fun inspectFieldReference(
        fieldReference: FieldReference,
        holder: ProblemsHolder
    ) {
        val implementedHookTypes = mutableSetOf<PhpPropertyHook.PhpPropertyHookType>()
        val isRegularFieldOrHasBackingValue = Ref(false);
        val fieldExists = Ref(false);
        fun updateHookInventoryForField(field: Field) {
            // Once any field in the chain is non-virtual, the flag stays true and later fields add
            // no hook types, since no report will follow.
            if (isRegularFieldOrHasBackingValue.get())
                return;
            if (!field.isVirtualProperty) {
                isRegularFieldOrHasBackingValue.set(true)
                return;
            }
            isRegularFieldOrHasBackingValue.set(false);
            field.propertyHooksList.forEach {
                val hookType = it.hookType;
                // A hook with an unknown type counts as neither get nor set.
                if (hookType === null) return@forEach
                implementedHookTypes.add(hookType)
            }
        }
        fieldReference.multiResolveStrict(Field::class.java).forEach {
            updateHookInventoryForField(it)
            fieldExists.set(true)
            // The callback returns true so the walk continues through every super field.
            PhpClassHierarchyUtils.processSuperFields(it) { superField, _, _ ->
                updateHookInventoryForField(superField)
                true
            }
        }

        // A reference that resolves to nothing is skipped, as is a property with a non-virtual
        // field anywhere in its hierarchy.
        if (fieldExists.get() && !isRegularFieldOrHasBackingValue.get()) {
            validate(fieldReference, implementedHookTypes, holder)
        }
    }

    fun validate(
        fieldReference: FieldReference,
        implementedHookTypes: Set<PhpPropertyHook.PhpPropertyHookType>,
        holder: ProblemsHolder
    ) {
        // A write through array access counts as a read. For $obj->prop['k'] = 1 the parent is an
        // ArrayAccessExpression, so the else branch requires a get hook, not a set hook.
        if (fieldReference.isWriteAccess && fieldReference.parent !is ArrayAccessExpression) {
            if (!implementedHookTypes.contains(PhpPropertyHook.PhpPropertyHookType.SET)) {
                holder.registerProblem(fieldReference, PhpBundle.message("inspection.php.tried.to.write.to.virtual.property.without.setter"))
            }
        } else {
            if (!implementedHookTypes.contains(PhpPropertyHook.PhpPropertyHookType.GET)) {
                holder.registerProblem(fieldReference, PhpBundle.message("inspection.php.tried.to.read.from.virtual.property.without.getter"))
            }
        }
    }


}
