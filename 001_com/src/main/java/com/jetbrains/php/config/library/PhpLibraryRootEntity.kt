/*
 * Declares a workspace-model entity whose only data is a list of virtual file URLs used as PHP
 * library roots. The companion's invoke makes a Builder, copies the given roots into a mutable
 * workspace list, sets the entity source, and then runs the optional init lambda on that builder
 * before returning it.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

interface PhpLibraryRootEntity : WorkspaceEntity {
    val roots: List<VirtualFileUrl>

    //region generated code
    @GeneratedCodeApiVersion(3)
    interface Builder : WorkspaceEntity.Builder<PhpLibraryRootEntity> {
        override var entitySource: EntitySource
        var roots: MutableList<VirtualFileUrl>
    }

    companion object : EntityType<PhpLibraryRootEntity, Builder>() {
        /**
         * JvmOverloads and JvmName let Java code call this as create(roots, entitySource), with or
         * without the init argument.
         */
        @JvmOverloads
        @JvmStatic
        @JvmName("create")
        operator fun invoke(
            roots: List<VirtualFileUrl>,
            entitySource: EntitySource,
            init: (Builder.() -> Unit)? = null,
        ): Builder {
            val builder = builder()
            builder.roots = roots.toMutableWorkspaceList()
            builder.entitySource = entitySource
            // init runs after roots and source are set, so it can read or overwrite both.
            init?.invoke(builder)
            return builder
        }
    }
    //endregion
}
