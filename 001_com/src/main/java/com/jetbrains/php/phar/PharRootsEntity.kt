/*
 * Declares a workspace model entity that holds two lists of virtual file URLs, roots and excluded
 * roots. The nested Builder exposes the same data as mutable lists, together with an entity
 * source. The companion's create function fills a fresh builder from the given lists and source,
 * then runs the optional init block last, so init can override any of those values.
 */
package com.jetbrains.php.phar

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

interface PharRootsEntity : WorkspaceEntity {
  val roots: List<VirtualFileUrl>
  val excludedRoots: List<VirtualFileUrl>

  //region generated code
  //@formatter:off
  @GeneratedCodeApiVersion(3)
  interface Builder : WorkspaceEntity.Builder<PharRootsEntity> {
    override var entitySource: EntitySource
    var roots: MutableList<VirtualFileUrl>
    var excludedRoots: MutableList<VirtualFileUrl>
  }

  companion object : EntityType<PharRootsEntity, Builder>() {
    /**
     * JvmOverloads adds a Java overload without init, and JvmName exposes the static function to
     * Java as create.
     */
    @JvmOverloads
    @JvmStatic
    @JvmName("create")
    operator fun invoke(
      roots: List<VirtualFileUrl>,
      excludedRoots: List<VirtualFileUrl>,
      entitySource: EntitySource,
      init: (Builder.() -> Unit)? = null,
    ): Builder {
      val builder = builder()
      builder.roots = roots.toMutableWorkspaceList()
      builder.excludedRoots = excludedRoots.toMutableWorkspaceList()
      builder.entitySource = entitySource
      // Runs after the three assignments, so values set inside init win.
      init?.invoke(builder)
      return builder
    }
  }
  //endregion
}
