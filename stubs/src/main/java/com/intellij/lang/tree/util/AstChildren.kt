// Stand-in for the platform's ASTNode.children(): a node's child nodes, first to last.
package com.intellij.lang.tree.util

import com.intellij.lang.ASTNode

fun ASTNode.children(): Sequence<ASTNode> = generateSequence(firstChildNode) { it.treeNext }
