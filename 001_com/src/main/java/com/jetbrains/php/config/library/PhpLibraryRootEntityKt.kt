/*
 * Adds a storage extension that edits an existing PhpLibraryRootEntity through its Builder and
 * returns the entity from modifyEntity.
 */
@file:JvmName("PhpLibraryRootEntityKt")

package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.MutableEntityStorage

fun MutableEntityStorage.modifyPhpLibraryRootEntity(
    entity: PhpLibraryRootEntity,
    modification: PhpLibraryRootEntity.Builder.() -> Unit,
): PhpLibraryRootEntity = modifyEntity(PhpLibraryRootEntity.Builder::class.java, entity, modification)
