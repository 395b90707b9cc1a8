// Stand-in for the platform's UI DSL bottom gap: the room left below a row.
package com.intellij.ui.dsl.builder

enum class BottomGap(val size: Int) { SMALL(8), MEDIUM(16) }
