/*
 * Adds a storage extension that edits an existing PhpRuntimeExtensionsEntity through its Builder
 * by delegating to modifyEntity, and returns the updated entity.
 */
@file:JvmName("PhpRuntimeExtensionsEntityKt")

package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.MutableEntityStorage

fun MutableEntityStorage.modifyPhpRuntimeExtensionsEntity(
  entity: PhpRuntimeExtensionsEntity,
  modification: PhpRuntimeExtensionsEntity.Builder.() -> Unit,
): PhpRuntimeExtensionsEntity {
  return modifyEntity(PhpRuntimeExtensionsEntity.Builder::class.java, entity, modification)
}
