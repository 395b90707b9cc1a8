/*
 * Reports parameters that declare a non-nullable type but default to the null literal, which PHP
 * 8.4 deprecates as implicit nullability. For example, `function f(int $x = null)` highlights
 * `null` and offers a fix that changes the declared type to int plus null.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.annotator.PhpChangeParameterTypeToMatchDefaultValueFix
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ConstantReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDeprecatedImplicitlyNullableParameterInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpParameter(parameter: Parameter) {
        // Only parameters that have an enclosing function before the file level are checked.
        PhpPsiUtil.getParentByCondition<PsiElement>(parameter, Function.INSTANCEOF, PhpFile.INSTANCEOF) ?: return
        val defaultValue = parameter.defaultValue ?: return
        // Only a literal null constant triggers this; other default expressions are ignored.
        if (defaultValue !is ConstantReference || !PhpLangUtil.isNull(defaultValue)) return
        val typeDeclaration = parameter.typeDeclaration ?: return
        val type = typeDeclaration.declaredType
        // Types that already allow null, and ambiguous types, are left alone.
        if (type.isNullable || type.isAmbiguous) return

        // The replacement type is the declared type with null added, passed to the fix together
        // with the old type.
        val newNullableType = PhpType().add(type).add(PhpType.NULL)

        holder.problem(defaultValue, PhpBundle.message("inspection.php.implicitly.marking.parameter.as.nullable.is.deprecated"))
          .fix(PhpChangeParameterTypeToMatchDefaultValueFix(typeDeclaration, type, newNullableType))
          .highlight(ProblemHighlightType.LIKE_DEPRECATED).register()
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? = PhpLanguageLevel.PHP840
}
