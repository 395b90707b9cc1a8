// Stand-in for the diagram framework's diagram window, as a host command: `diagram <file> [offset]` asks each diagram
// provider registered under com.intellij.diagram.Provider for the element it makes a diagram of in the file (with an
// offset: the element at the offset, or the nearest one around it that the provider takes as a node), has it make the
// diagram's data model and build its nodes and edges, and prints the nodes by name, each with its items (members)
// indented under it, then the edges as `source -> target: relationship`.
package com.intellij.idea

import com.intellij.diagram.DiagramBuilder
import com.intellij.diagram.DiagramPresentationModel
import com.intellij.diagram.DiagramProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class DiagramStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull()
    for (registered in DiagramProvider.EP_NAME.extensionList) {
      @Suppress("UNCHECKED_CAST") val provider = registered as DiagramProvider<Any?>
      val manager = provider.elementManager
      var selected: PsiElement? = if (offset == null) file else file.findElementAt(offset)
      while (offset != null && selected != null && selected !is PsiFile && !manager.isAcceptableAsNode(selected)) selected = selected.parent
      val context = DataContext { dataId ->
        when (dataId) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.PSI_ELEMENT.name -> selected
          else -> null
        }
      }
      val element = manager.findInDataContext(context) ?: continue
      val model = provider.createDataModel(project, element, file.virtualFile, DiagramPresentationModel())
      val builder = DiagramBuilder(project, model)
      model.refreshDataModel()
      println("${provider.id} diagram of ${manager.getElementTitle(element)}")
      for ((node, name) in model.nodes.map { it to model.getNodeName(it) }.sortedBy { it.second }) {
        println(name)
        for (item in manager.getNodeItems(node.identifyingElement)) println("  " + manager.getItemName(node.identifyingElement, item, builder))
      }
      model.edges.map { "${model.getNodeName(it.source)} -> ${model.getNodeName(it.target)}: ${it.relationship}" }.sorted().forEach(::println)
      model.dispose()
    }
  }
}
