/*
 * Decides, by walking the class hierarchy, whether a method or a property hook overrides an
 * inherited member. Both functions hand a callback to PhpClassHierarchyUtils and record a hit in a
 * Ref that the callback sets. The callback returns false right after recording a hit and returns
 * true to pass over a candidate that does not count.
 */
@file:JvmName("PhpAddOverrideAttributeInspectionKt")

package com.jetbrains.php.lang.inspections.attributes

import com.intellij.openapi.util.Ref
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.Field

fun hasSuperMethodToOverride(method: Method): Boolean {
    val methodClass = method.containingClass

    // We consider objects' __toString method overriding the Stringable interface implicitly.
    if (method == methodClass?.findMethodByName("__toString")) {
        return true
    }

    var result = Ref(false)

    PhpClassHierarchyUtils.processSuperMethods(method) { methodFromHierarchy, subClass, superClass ->
        when {
          // These candidates do not count: methods declared only in PHPDoc, concrete trait
          // methods, and, for a constructor, a non-interface parent that is concrete or whose own
          // constructor is not abstract. Any other super method sets the result.
          methodFromHierarchy is PhpDocMethod -> true
          (superClass.isTrait && !methodFromHierarchy.isAbstract) -> true
          (method == subClass.constructor &&
           !superClass.isInterface &&
           (!superClass.isAbstract || (superClass.getConstructor()?.isAbstract != true))) -> true
          else -> {
          result.set(true)
          false
        }
    }
  }


  return result.get()
}

fun hasSuperPropertyHook(hook: Method): Boolean {
    if (hook !is PhpPropertyHook) return false

    val field = hook.containingField ?: return false
    val result = Ref(false)

    PhpClassHierarchyUtils.processSuperFields(field) { superField, _, _ ->
        when {
          // A super field with hooks counts only if one of its hooks has the same hook type as
          // this one. A super field without hooks counts at once.
          superField.hasPropertyHooksContainer() -> {
          val hasHookOverride = superField.propertyHooksList.any { (it as PhpPropertyHook).hookType == hook.hookType }
          if (hasHookOverride) {
            result.set(true)
            false
          } else {
            true
          }
        }
        else -> {
          result.set(true)
          false
        }
      }
    }
  return result.get()
}
