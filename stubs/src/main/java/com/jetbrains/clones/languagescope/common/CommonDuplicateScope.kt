// Stand-in for the clones framework's CommonDuplicateScope: a language's rules for code duplicates (registered under
// com.jetbrains.clones.languageScope) — which nodes are noise, which tokens are anonymized, what a node weighs, which
// nodes are never reported and whose child runs are compared — with the plain finder the framework runs over them: each
// node's (and each run of children's) shape, its tokens' text left out where anonymized, is compared across the files,
// and shapes of at least the minimal weight found more than once, not inside a bigger such clone, are the clones.
package com.jetbrains.clones.languagescope.common

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.clones.structures.TextFragment

abstract class CommonDuplicateScope {
  /** What is anonymized when shapes are compared, and the least weight a clone has. */
  class IndexConfiguration(
    var anonymizeLiterals: Boolean = true,
    var anonymizeIdentifiers: Boolean = true,
    var anonymizeFunctions: Boolean = true,
    var minimalWeight: Int = 10,
  )

  abstract val languageName: String

  open val indexConfiguration: IndexConfiguration = IndexConfiguration()

  abstract fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean

  abstract fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode): Boolean

  open fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode): Boolean = false

  open fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode): Boolean = false

  abstract fun weightOf(ast: LighterAST, node: LighterASTNode): Int

  open fun createQuickFixes(project: Project, textClone: TextClone): List<LocalQuickFix> = emptyList()

  private class Found(val shape: String, val fragment: TextFragment, val weight: Int)

  /** The clones among the files of this scope's language, heaviest first; each clone's main fragment is its first. */
  fun findClones(files: List<PsiFile>): List<TextClone> {
    val found = mutableListOf<Found>()
    for (file in files.filter { it.language.id == languageName }) {
      val ast = LighterAST.of(file.node)
      fun add(shape: String, start: Int, end: Int, weight: Int) {
        if (weight >= indexConfiguration.minimalWeight) found.add(Found(shape, TextFragment(file.virtualFile, TextRange(start, end)), weight))
      }
      // the node's shape and weight; a node that is not noise is a candidate itself, and so are runs of its children
      fun visit(node: LighterASTNode): Pair<String, Int> {
        if (node is LighterASTTokenNode) {
          return "${node.tokenType}" + (if (isAnonymized(ast, node)) "" else ":${node.text}") to weightOf(ast, node)
        }
        val children = ast.getChildren(node).filter { !isNoise(ast, it) }
        val visited = children.map { visit(it) }
        val weight = weightOf(ast, node) + visited.sumOf { it.second }
        val shape = "${node.tokenType}(${visited.joinToString(" ") { it.first }})"
        if (!isIgnoredAsDuplicate(ast, node) && children.isNotEmpty()) add(shape, node.startOffset, node.endOffset, weight)
        if (shouldAnalyzeChildSubsequences(ast, node)) {
          for (from in children.indices) for (to in from + 1 until children.size) {
            add(visited.subList(from, to + 1).joinToString(";") { it.first }, children[from].startOffset, children[to].endOffset,
                visited.subList(from, to + 1).sumOf { it.second })
          }
        }
        return shape to weight
      }
      visit(ast.root)
    }
    val groups = found.groupBy { it.shape }.values.map { group ->
      group.fold(mutableListOf<Found>()) { kept, f -> kept.apply { if (none { it.fragment.overlaps(f.fragment) }) add(f) } }
    }.filter { it.size > 1 }.sortedByDescending { it.first().weight }
    val clones = mutableListOf<List<Found>>()
    for (group in groups) {
      // a clone whose fragments all lie in the fragments of a heavier clone is part of that one
      if (clones.none { bigger -> group.all { f -> bigger.any { it.fragment.contains(f.fragment) } } }) clones.add(group)
    }
    return clones.map { TextClone(it.first().fragment, it.drop(1).map(Found::fragment), it.first().weight) }
  }

  private fun TextFragment.overlaps(other: TextFragment) = file == other.file && range.intersectsStrict(other.range)

  private fun TextFragment.contains(other: TextFragment) = file == other.file && range.contains(other.range)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CommonDuplicateScope> = ExtensionPointName.create("com.jetbrains.clones.languageScope")
  }
}
