// Stand-in for the platform's EntityMetadata: the description of a workspace entity's interface (its properties,
// supertypes, extension properties and the class holding its data).
package com.intellij.platform.workspace.storage.metadata.model

data class EntityMetadata(
  override val fqName: String,
  val properties: List<OwnPropertyMetadata>,
  val supertypes: List<String>,
  val extProperties: List<OwnPropertyMetadata>,
  val entityDataFqName: String,
  val isAbstract: Boolean,
) : StorageTypeMetadata
