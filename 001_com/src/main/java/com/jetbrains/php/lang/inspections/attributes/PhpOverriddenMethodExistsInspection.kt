/*
 * Reports methods that carry the \Override attribute when neither hasSuperMethodToOverride nor
 * hasSuperPropertyHook finds a match, and offers a quick fix that deletes the reported element.
 * The visitor checks only methods inside a class. It anchors the problem on the parent of the
 * first \Override attribute. For trait methods it first asks the PHP index for the trait's usages,
 * so the super checks run only when some user of the trait lacks its own method of that name. The
 * inspection applies from PHP 8.3.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpOverriddenMethodExistsInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpMethod(method: Method) {
        // Methods with no containing class return here and are never reported.
        val phpClass = method.getContainingClass() ?: return
        val attributes = method.getAttributes("\\Override")
        // Only the first \Override attribute anchors the report, so duplicate attributes still
        // give one problem.
        val overrideAttribute = attributes.firstOrNull() ?: return
        if (phpClass.isTrait()) {
          val index = PhpIndex.getInstance(method.project)
          val traitUsages = index.getTraitUsages(phpClass)
          // Unused traits, or traits whose every user declares the method itself, are not reported
          if (traitUsages.isEmpty() || traitUsages.all { it.findOwnMethodByName(method.name) != null }) return
        }
        if (hasSuperMethodToOverride(method) || hasSuperPropertyHook(method)) return
        // The problem sits on the attribute's parent, and that parent is exactly what the quick
        // fix deletes.
        holder.registerProblem(overrideAttribute.parent, PhpBundle.message("inspection.method.does.not.override.super"), PhpRemoveOverrideAttributeQuickFix)
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP830
  }


  private object PhpRemoveOverrideAttributeQuickFix: LocalQuickFix {
    override fun getFamilyName(): String {
      return PhpBundle.message("quickfix.remove.override.attribute")
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      // Deletes the element the problem was registered on, the parent of the \Override attribute,
      // not the attribute itself.
      descriptor.psiElement.delete()
    }
  }
}
