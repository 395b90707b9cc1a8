/*
 * Flags PHP array literals passed as call arguments that lack required string keys of an expected
 * array shape, and offers to insert the first missing key. The visitor keeps only arrays inside a
 * parameter list that are neither nested in another array nor inside an attribute list, and loads
 * their shapes from the completion provider. validateKeys then matches keys, recursing into nested
 * array values with their child shapes. Keys left unmatched are reported together on the array.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpAttributesList
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpMissingArrayKeyInspection : PhpInspection() {
  /**
   * Levels 0 through 15 are checked, and deeper nested arrays are ignored.
   */
  private val maxRecursionDepth = 15

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpArrayCreationExpression(candidate: ArrayCreationExpression?) {
        asTopLevelParameterListElement(candidate)?.let {
          val arrayShapes = PhpArrayShapeIndexCompletionProvider.getArrayShapes(it)
          validateKeys(it, arrayShapes, 0)
        }
        super.visitPhpArrayCreationExpression(candidate)
      }

      private fun validateKeys(
        candidate: ArrayCreationExpression,
        arrayShapes: Collection<PhpShapeEntriesIndex.PhpShapeEntry?>,
        level: Int
      ) {
        if (level > maxRecursionDepth) return

        // A fresh mutable map is built for each level. Matched keys are removed from it, so
        // whatever remains is missing.
        val missingKeys = collectShapes(arrayShapes)

        for (hashElement in candidate.hashElements) {
          // Elements without a key, and keys the shape does not require, are skipped.
          val key = normalizeKey(hashElement) ?: continue
          val nestedShapes = missingKeys[key] ?: continue

          val unpackingArrayExpression = hashElement.value as? ArrayCreationExpression
          // Only a literal array value is checked against the nested shapes; any other value
          // simply counts as present.
          if (unpackingArrayExpression != null) {
            validateKeys(unpackingArrayExpression, nestedShapes, level + 1)
          }
          missingKeys.remove(key)
        }

        reportIssues(candidate, missingKeys)
      }

      private fun reportIssues(
        candidate: ArrayCreationExpression,
        missingKeys: Map<String, Collection<PhpShapeEntriesIndex.PhpShapeEntry>>,
      ) {
        if (missingKeys.isNotEmpty()) {
          // The fix inserts only the first missing key in shape order, while the message lists all
          // of them. For example, required keys 'a' and 'b' with `['x' => 1]` give the message
          // list "a, b", and the fix adds 'a'.
          val quickFix = MissingArrayElementInsertionQuickFix(missingKeys.keys.first())
          holder.registerProblem(
            candidate,
            PhpBundle.message("inspection.php.incomplete.array.shape.implementation", missingKeys.keys.joinToString(", ")),
            quickFix)
        }
      }
    }
  }

  /**
   * Builds a map from normalized key to child shapes; when two entries normalize to the same key,
   * the later entry's children win.
   */
  private fun collectShapes(arrayShapes: Collection<PhpShapeEntriesIndex.PhpShapeEntry?>) = arrayShapes
    .asSequence()
    .filterNotNull()
    .filter {
      // Only explicitly declared, required, non-object entries count, and keys whose raw text
      // parses as an integer are dropped, so numeric keys are never reported.
      it.isExplicitlyDeclared && !it.isObjectShape && !it.isOptional && it.key.value.toIntOrNull() == null
    }
    .associate { normalizeKey(it) to it.children }
    .toMutableMap()

  private fun normalizeKey(shape: PhpShapeEntriesIndex.PhpShapeEntry): String =
    StringUtil.unquoteString(shape.key.value)

  private fun normalizeKey(element: ArrayHashElement): String? {
    val key = element.key ?: return null
    // String literal keys use their contents, and other keys fall back to their text with quotes
    // stripped, so a constant key compares by its written name.
    val stringValue = (key as? StringLiteralExpression)?.contents
    return stringValue ?: StringUtil.unquoteString(key.text)
  }

  private fun asTopLevelParameterListElement(candidate: ArrayCreationExpression?): ArrayCreationExpression? {
    return candidate
      .takeIf {
        candidate != null &&
        PhpPsiUtil.getParentOfClass(candidate, PhpAttributesList::class.java) == null &&
        PhpPsiUtil.getParentOfClass(candidate, ArrayCreationExpression::class.java) == null &&
        PhpPsiUtil.getParentOfClass(candidate, ParameterList::class.java) != null
      }
  }
}
