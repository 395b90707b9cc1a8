/*
 * Declares a workspace entity that holds a project's PHP include path URLs plus optional excluded
 * paths. The companion's invoke makes a Builder, copies the paths into a workspace list and sets
 * the source. The optional init block runs last, so it can also set exclude or replace paths.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.Default
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface PhpIncludePathsEntity: WorkspaceEntity {
  val paths: List<VirtualFileUrl>

  /**
   * Defaults to null, so entities built without it have no exclusions.
   */
  @Default
  val exclude: PhpExcludePathsContainer? get() = null


  companion object : EntityType<PhpIncludePathsEntity, Builder>( ) {
    @JvmOverloads
    @JvmStatic
    @JvmName("create")
    operator fun invoke(
      paths: List<VirtualFileUrl>,
      entitySource: EntitySource,
      init: (Builder.() -> Unit)? = null,
    ): Builder {
      val builder = builder()
      // The paths are converted because the Builder holds a mutable workspace list.
      builder.paths = paths.toMutableWorkspaceList()
      builder.entitySource = entitySource
      init?.invoke(builder)
      return builder
    }
  }

  //region generated code
  //@formatter:off
  @GeneratedCodeApiVersion(version = 3)
  interface Builder: WorkspaceEntity.Builder<PhpIncludePathsEntity> {
    override var entitySource: EntitySource
    var paths: MutableList<VirtualFileUrl>
    var exclude: PhpExcludePathsContainer?
  }
  //@formatter:on
  //endregion

}
