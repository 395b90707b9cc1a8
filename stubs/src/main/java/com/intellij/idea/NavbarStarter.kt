// Stand-in for the platform's navigation bar, as a host command: `navbar <file> <offset>` asks the registered nav bar
// extensions (`navbar`) for the leaf at the caret, then for each step's parent up to the file, and prints the steps from
// the file down, each as the first extension that has a text for it gives it (`a.php > A > f`).
package com.intellij.idea

import com.intellij.ide.navigationToolbar.StructureAwareNavBarModelExtension
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataMap
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class NavbarStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: navbar <file> <offset>")
    val editor = editor(project, file, offset)
    // Answers only the file and the editor; the platform's data context also gives the project,
    // element and more, so an extension that asks for those gets null here.
    val data = object : DataMap {
      @Suppress("UNCHECKED_CAST")
      override fun <T> get(key: DataKey<T>): T? = when (key.name) {
        CommonDataKeys.PSI_FILE.name -> file as T
        CommonDataKeys.EDITOR.name -> editor as T
        else -> null
      }
    }
    val extensions = EXTENSIONS.extensionList
    val steps = mutableListOf<PsiElement>()
    var element = extensions.firstNotNullOfOrNull { it.getLeafElement(data) }?.let { leaf -> extensions.fold(leaf) { e, it -> it.adjustElement(e) ?: e } }
    while (element != null && element != file) {
      steps.add(0, element)
      val current = element
      element = extensions.firstNotNullOfOrNull { it.getParent(current) }
    }
    println((listOf(file.name) + steps.map { step -> extensions.firstNotNullOfOrNull { it.getPresentableText(step) } ?: step.text }).joinToString(" > "))
  }

  companion object {
    private val EXTENSIONS = ExtensionPointName.create<StructureAwareNavBarModelExtension>("com.intellij.navbar")
  }
}
