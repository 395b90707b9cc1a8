/*
 * Edits an existing PharRootsEntity in mutable storage by passing the builder lambda to the
 * generic modifyEntity call.
 */
@file:JvmName("PharRootsEntityKt")

package com.jetbrains.php.phar

import com.intellij.platform.workspace.storage.MutableEntityStorage

fun MutableEntityStorage.modifyPharRootsEntity(entity: PharRootsEntity, modification: PharRootsEntity.Builder.() -> Unit): PharRootsEntity =
  modifyEntity(PharRootsEntity.Builder::class.java, entity, modification)
