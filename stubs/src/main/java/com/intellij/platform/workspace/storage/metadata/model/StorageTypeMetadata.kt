// Stand-in for the platform's StorageTypeMetadata: the description of a type the workspace storage keeps, by its class name.
package com.intellij.platform.workspace.storage.metadata.model

interface StorageTypeMetadata {
  val fqName: String
}
