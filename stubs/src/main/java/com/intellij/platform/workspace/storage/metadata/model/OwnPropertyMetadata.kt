// Stand-in for the platform's OwnPropertyMetadata: one property of a described type, its value type and flags.
package com.intellij.platform.workspace.storage.metadata.model

data class OwnPropertyMetadata(
  val name: String,
  val valueType: ValueTypeMetadata,
  val isComputable: Boolean,
  val isOpen: Boolean,
  val withDefault: Boolean,
  val isKey: Boolean,
)
