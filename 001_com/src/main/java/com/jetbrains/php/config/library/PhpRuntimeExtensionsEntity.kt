/*
 * Declares a workspace-model entity that holds a list of root URLs, with a mutable Builder and a
 * companion factory. create fills a fresh builder with the given roots and source, then runs the
 * optional init block, so callers can adjust the builder before it is added to storage.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface PhpRuntimeExtensionsEntity : WorkspaceEntity {

  val roots: List<VirtualFileUrl>

  // region generated Builder code

  @GeneratedCodeApiVersion(3)
  interface Builder : WorkspaceEntity.Builder<PhpRuntimeExtensionsEntity> {
    override var entitySource: EntitySource
    var roots: MutableList<VirtualFileUrl>
  }

  companion object : EntityType<PhpRuntimeExtensionsEntity, Builder>() {
    @JvmOverloads
    @JvmStatic
    fun create(
      roots: List<VirtualFileUrl>,
      entitySource: EntitySource,
      init: (Builder.() -> Unit)? = null,
    ): Builder {
      val builder = builder()
      builder.roots = roots.toMutableWorkspaceList()
      builder.entitySource = entitySource
      // init runs last, so anything it sets overrides the roots and source assigned above.
      init?.invoke(builder)
      return builder
    }
  }

  // endregion generated Builder code
}
