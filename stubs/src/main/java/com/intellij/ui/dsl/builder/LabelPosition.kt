// Stand-in for the platform's UI DSL label position: a cell's label left of its component or above it.
package com.intellij.ui.dsl.builder

enum class LabelPosition { LEFT, TOP }
