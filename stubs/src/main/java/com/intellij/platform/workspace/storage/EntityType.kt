// Stand-in for the platform's EntityType: the companion of an entity interface; builder() makes a builder of the type
// named by the second type argument, holding its values in memory (see EntityValues).
package com.intellij.platform.workspace.storage

import com.intellij.platform.workspace.storage.impl.EntityValues
import java.lang.reflect.ParameterizedType

abstract class EntityType<T : WorkspaceEntity, B : WorkspaceEntity.Builder<T>> {
  @Suppress("UNCHECKED_CAST")
  fun builder(): B {
    val builderType = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<B>
    return EntityValues.create(builderType, HashMap())
  }
}
