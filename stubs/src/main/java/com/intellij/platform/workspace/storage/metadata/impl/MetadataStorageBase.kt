// Stand-in for the platform's MetadataStorageBase: a module's descriptions of its workspace entities and their types,
// and a hash of each, filled on first use by the generated subclass (this host keeps no stored workspace model to check
// them against).
package com.intellij.platform.workspace.storage.metadata.impl

import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata

abstract class MetadataStorageBase {
  private val metadataByFqn = HashMap<String, StorageTypeMetadata>()
  private val hashByFqn = HashMap<String, Int>()
  private val initialized by lazy {
    initializeMetadata()
    initializeMetadataHash()
  }

  protected abstract fun initializeMetadata()

  protected abstract fun initializeMetadataHash()

  protected fun addMetadata(metadata: StorageTypeMetadata) {
    metadataByFqn[metadata.fqName] = metadata
  }

  protected fun addMetadataHash(typeFqn: String, metadataHash: Int) {
    hashByFqn[typeFqn] = metadataHash
  }

  /** The description of the type, null if this module has none. */
  fun getMetadataByTypeFqn(fqName: String): StorageTypeMetadata? {
    initialized
    return metadataByFqn[fqName]
  }
}
