// Stand-in for the platform's structure view: `structure <file>` prints the tree of the structure view registered for
// the file's type (`structureViewBuilder`), else for its language (`lang.psiStructureViewFactory`), one node a line
// indented by its depth (its text, then its location in parentheses where it has one), children in the order of the
// model's fixed sorters.
package com.intellij.idea

import com.intellij.ide.structureView.StructureViewBuilderProvider
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.Sorter
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.LanguageExtension
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class StructureStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val virtualFile = file.virtualFile
    val builder = (ExtensionPointName.create<StructureViewBuilderProvider>("com.intellij.structureViewBuilder").extensionList
      .firstNotNullOfOrNull { it.getStructureViewBuilder(virtualFile.fileType, virtualFile, project) }
      ?: LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory").forLanguage(file.language)
        ?.getStructureViewBuilder(file)) as? TreeBasedStructureViewBuilder
    if (builder == null) {
      println("no structure view for ${virtualFile.name}")
      return
    }
    val model = builder.createStructureViewModel(null)
    // the sorters the view offers no switch for are always on; the first sorter decides first
    val sorters = model.sorters.filter { !it.isVisible }
    print(model.root, 0, sorters)
    model.dispose()
  }

  private fun print(node: TreeElement, depth: Int, sorters: List<Sorter>) {
    val presentation = node.presentation
    val location = presentation.locationString?.let { " ($it)" } ?: ""
    println("  ".repeat(depth) + presentation.presentableText + location)
    var children = node.children.toList()
    for (sorter in sorters.reversed()) {
      @Suppress("UNCHECKED_CAST")
      children = children.sortedWith(sorter.comparator as Comparator<TreeElement>)
    }
    for (child in children) print(child, depth + 1, sorters)
  }
}
