// Stand-in for the platform's ValueTypeMetadata: the type of a described property (a primitive or a described class,
// or a primitive container of such types).
package com.intellij.platform.workspace.storage.metadata.model

sealed interface ValueTypeMetadata {
  data class ParameterizedType(val primitive: SimpleType.PrimitiveType, val generics: List<ValueTypeMetadata>) : ValueTypeMetadata

  sealed interface SimpleType : ValueTypeMetadata {
    val isNullable: Boolean

    data class PrimitiveType(val type: String, override val isNullable: Boolean) : SimpleType

    data class CustomType(val typeMetadata: StorageTypeMetadata, override val isNullable: Boolean) : SimpleType
  }
}
