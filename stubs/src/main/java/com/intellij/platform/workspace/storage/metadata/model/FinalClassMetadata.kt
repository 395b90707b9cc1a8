// Stand-in for the platform's FinalClassMetadata: a final class kept in the workspace storage, described with its
// properties and supertypes, or only named (a class the storage knows itself).
package com.intellij.platform.workspace.storage.metadata.model

sealed class FinalClassMetadata : StorageTypeMetadata {
  data class ClassMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>) :
    FinalClassMetadata()

  data class KnownClass(override val fqName: String) : FinalClassMetadata()
}
