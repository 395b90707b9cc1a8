// Stand-in for the platform's JoinOrSplit: whether a list's elements are put on one line or each on its own.
package com.intellij.openapi.editor.actions.lists

enum class JoinOrSplit { JOIN, SPLIT }
