// Stand-in for the platform's "go to declaration": `goto <file> <offset>` prints where the element at the offset goes
// to (`file:line:column: text of the line` for each target's name): the targets of the first registered `gotoDeclarationHandler`
// that has some, else the declarations the reference at the offset resolves to.
package com.intellij.idea

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiPolyVariantReference

class GotoStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: goto <file> <offset>")
    val editor = editor(project, file, offset)
    val source = file.findElementAt(offset)
    val fromHandlers = ExtensionPointName.create<GotoDeclarationHandler>("com.intellij.gotoDeclarationHandler").extensionList
      .firstNotNullOfOrNull { handler -> handler.getGotoDeclarationTargets(source, offset, editor)?.takeIf { it.isNotEmpty() } }
    val targets: List<PsiElement> = fromHandlers?.toList() ?: when (val reference = TargetElementUtil.findReference(editor, offset)) {
      null -> emptyList()
      is PsiPolyVariantReference -> reference.multiResolve(false).mapNotNull { it.element }
      else -> listOfNotNull(reference.resolve())
    }
    if (targets.isEmpty()) println("no declaration to go to at $offset")
    for (target in targets) {
      val at = target.navigationElement ?: target
      println(UsagesStarter.position(project, (at as? PsiNameIdentifierOwner)?.nameIdentifier ?: at))
    }
  }
}
