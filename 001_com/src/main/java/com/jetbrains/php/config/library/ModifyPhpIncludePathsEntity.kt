@file:JvmName("PhpIncludePathsEntityKt")

package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.MutableEntityStorage

//region generated code
//@formatter:off
@Suppress("UNCHECKED_CAST")
fun MutableEntityStorage.modifyPhpIncludePathsEntity(entity: PhpIncludePathsEntity, modification: PhpIncludePathsEntity.Builder.() -> Unit) = modifyEntity(PhpIncludePathsEntity.Builder::class.java, entity, modification)
//@formatter:on
//endregion
