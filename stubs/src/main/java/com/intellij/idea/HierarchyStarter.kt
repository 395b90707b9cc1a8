// Stand-in for the platform's hierarchy windows, as a host command: `hierarchy <file> <offset> [callees|method|type]` asks
// the hierarchy provider registered for the language at the offset for the element there — the call hierarchy's
// (`callHierarchyProvider`), with `method` the method hierarchy's (`methodHierarchyProvider`), with `type` the type
// hierarchy's (`typeHierarchyProvider`) — has it make its browser and activate it (the provider picks the first view:
// the callers, the method's classes, the class's type hierarchy or an interface's subtypes), switches to the callees
// view when asked, and prints the view's tree from its top, each node's children indented under it (to four
// levels; an element already on the path is not expanded again).
package com.intellij.idea

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore

class HierarchyStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: hierarchy <file> <offset> [callees|method|type]")
    val view = args.getOrNull(1)
    val editor = editor(project, file, offset)
    val context = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> editor
        CommonDataKeys.PSI_FILE.name -> file
        else -> null
      }
    }
    val providers = when (view) {
      "method" -> METHOD_PROVIDERS
      "type" -> TYPE_PROVIDERS
      else -> CALL_PROVIDERS
    }
    val provider = providers.forLanguage(PsiUtilCore.getLanguageAtOffset(file, offset))
    val target = provider?.getTarget(context) ?: return println("no hierarchy at $offset")
    val browser = provider.createHierarchyBrowser(target) as HierarchyBrowserBaseEx
    provider.browserActivated(browser)
    if (view == "callees") browser.changeView(CallHierarchyBrowserBase.getCalleeType())
    val structure = browser.hierarchyTreeStructure ?: return println("no hierarchy for ${target.text}")
    val root = structure.rootElement as NodeDescriptor<*>
    root.update()
    fun print(node: NodeDescriptor<*>, depth: Int, path: List<Any?>) {
      println("  ".repeat(depth) + node.name)
      // The tree stops at depth four here, while the platform's hierarchy tree has no such limit
      // and expands any node on demand.
      if (depth >= 4) return
      for (child in browser.getChildren(node)) {
        val element = child.element
        if (element in path) println("  ".repeat(depth + 1) + child.name + " (recursive)")
        else print(child, depth + 1, path + element)
      }
    }
    print(root, 0, listOf(root.element))
  }

  companion object {
    private val CALL_PROVIDERS = LanguageExtension<HierarchyProvider>("com.intellij.callHierarchyProvider")
    private val METHOD_PROVIDERS = LanguageExtension<HierarchyProvider>("com.intellij.methodHierarchyProvider")
    private val TYPE_PROVIDERS = LanguageExtension<HierarchyProvider>("com.intellij.typeHierarchyProvider")
  }
}
