// Stand-in for the platform's project view: `projectView <folder> [depth]` opens the folder as a project (as the IDE
// starter does) and prints the project view's tree, one node a line indented by its depth (to the depth given, else
// whole): the project folder's node and the "External Libraries" node, each node's children as the registered tree
// structure providers (`treeStructureProvider`) change them, in their order.
package com.intellij.idea

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.psi.PsiManager

class ProjectViewStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    super.start(args.drop(1).take(1))
    val project = ProjectManager.getInstance().openProjects.last()
    val depth = args.getOrNull(2)?.toInt() ?: Int.MAX_VALUE
    val providers = ExtensionPointName.create<TreeStructureProvider>("com.intellij.treeStructureProvider").extensionList
    val folder = project.guessProjectDir()?.let { PsiManager.getInstance(project).findDirectory(it) }
    val root = object : AbstractTreeNode<Project>(project, project) {
      override fun getChildren(): Collection<AbstractTreeNode<*>> =
        listOfNotNull(folder?.let { PsiDirectoryNode(project, it, ViewSettings.DEFAULT) }, ExternalLibrariesNode(project, ViewSettings.DEFAULT))
    }
    fun print(node: AbstractTreeNode<*>, level: Int) {
      if (level > depth) return
      var children: Collection<AbstractTreeNode<*>> = node.children.toList()
      for (provider in providers) children = provider.modify(node, children, ViewSettings.DEFAULT)
      for (child in children) {
        println("  ".repeat(level - 1) + child.name)
        print(child, level + 1)
      }
    }
    print(root, 1)
  }
}
