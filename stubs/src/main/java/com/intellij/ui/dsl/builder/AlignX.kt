// Stand-in for the platform's UI DSL horizontal alignment of a cell.
package com.intellij.ui.dsl.builder

enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }
