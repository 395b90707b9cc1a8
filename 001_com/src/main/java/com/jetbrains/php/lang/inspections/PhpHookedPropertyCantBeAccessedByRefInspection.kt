/*
 * Reports two reference-related misuses of PHP property hooks: a get hook that returns by
 * reference on a backed property that also has a set hook, and field references used by reference
 * or written as arrays where a resolved hooked property disallows it. Field declarations are
 * checked in checkField. Field references are first filtered by control-flow access data, then
 * tested with isAllowedToAccessFieldByReference for each strictly resolved property.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModCommandAction
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.lang.psi.resolve.types.PhpType

class PhpHookedPropertyCantBeAccessedByRefInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {

      override fun visitPhpField(field: Field) {
        checkField(field)
      }

      override fun visitPhpParameter(parameter: Parameter) {
        // Only parameters that are also Field instances can carry hooks, so all other parameters
        // are skipped.
        if (parameter !is Field) return

        checkField(parameter)
      }

      private fun checkField(field: Field) {
        // Virtual properties are skipped because this rule covers backed properties only.
        if (field.isVirtualProperty) return

        val getHook = field.getGetHook() ?: return

        if (getHook.isReturningByReference && field.getSetHook() != null) {
          // The hook's first child is both reported and offered for deletion; a hook with no
          // children yields no report.
          val bitAndOp = getHook.firstChild ?: return
          holder.problem(bitAndOp, PhpBundle.message("inspection.php.get.hook.of.backed.property.with.set.hook.may.not.return.by.reference"))
            .fix(PhpDeleteElementQuickFix(bitAndOp) as ModCommandAction).register()
          return
        }
      }

      override fun visitPhpFieldReference(fieldReference: FieldReference) {
        val instruction = PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction::class.java) ?: return
        // A reference counts as by-reference use when its access is a reference read or write,
        // when it is returned from a return-by-reference function, or when it is the base of an
        // array write. References inside a property hook are exempt; the upward search stops at a
        // Field.
        if ((instruction.access.isReadRef || instruction.access.isWriteRef
             || PhpAccessInstruction.Access.READ_REF_ACCESS == instruction.access
             ||
             PhpParameterByRefIsNotUsedAsReferenceInspection.isReturnedFromReturnByRefFunction(fieldReference) || isArrayWriteAccess(fieldReference))
            && PhpPsiUtil.getParentByCondition<com.intellij.psi.PsiElement>(fieldReference, PhpPropertyHook.INSTANCEOF,
                                               Field.INSTANCEOF) == null) {
          val properties = fieldReference.multiResolveStrict(Field::class.java)

          // The message starts as a weak "potential" warning. Any non-abstract resolved property
          // raises it to an error, so one abstract and one concrete target together give an error.
          var message = PhpBundle.message("inspection.php.indirect.modification.on.property.potential")
          var severity = ProblemHighlightType.WEAK_WARNING

          properties.forEach {
            if (!it.isAbstract) {
              message = PhpBundle.message("inspection.php.indirect.modification.on.property.is.not.allowed")
              severity = ProblemHighlightType.ERROR
            }
          }

          // An empty resolve result passes all() and is never reported.
          if (!properties.all { isAllowedToAccessFieldByReference(it) }) {
            holder.problem(fieldReference, message)
              .highlight(severity)
              .register()
          }
        }
      }
    }
  }

  /**
   * A property with neither hook is always allowed.
   */
  private fun isAllowedToAccessFieldByReference(property: Field): Boolean {
    val getHook = property.getGetHook()
    val setHook = property.getSetHook()

    if (getHook == null && setHook == null) {
      return true
    }

    if (property.isAbstract) {
      // An abstract property is decided by its non-abstract overriding implementations
      val isAllowedToAccessFieldByReference = Ref(true)
      PhpClassHierarchyUtils.processOverridingFields(property, object : PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<Field> {
        override fun process(field: Field, superClass: PhpClass, baseClass: PhpClass): Boolean {
          if (field.isAbstract) {
            return true
          }

          isAllowedToAccessFieldByReference.set(isAllowedToAccessFieldByReference(field))
          return true
        }
      })

      return isAllowedToAccessFieldByReference.get()
    }

    // Any non-primitive member in the declared type allows access.
    if (property.declaredType.types.any { !PhpType.isPrimitiveType(it) }) {
      return true
    }

    // Non-primitive declared types have already returned, so this branch effectively runs only for
    // ambiguous declared types. There, a get hook whose type has a non-primitive member allows
    // access.
    if (property.declaredType.isAmbiguous || !property.declaredType.types.all { PhpType.isPrimitiveType(it) }) {
      if (getHook != null && getHook.globalType.types.any { !PhpType.isPrimitiveType(it) }) {
        return true
      }
    }

    // With both hooks, access is allowed only on a virtual property whose get hook returns by
    // reference. A lone get hook must return by reference, and a lone set hook never allows
    // access.
    return if (getHook != null && setHook != null) {
      if (property.isVirtualProperty) {
        getHook.isReturningByReference
      } else {
        false
      }
    } else if (getHook != null) {
       getHook.isReturningByReference
    } else {
      return false
    }
  }
}
