// Stand-in for the platform's WorkspaceEntity: an entity of the project's workspace model; its Builder holds the values
// of one being made or changed.
package com.intellij.platform.workspace.storage

interface WorkspaceEntity {
  val entitySource: EntitySource

  interface Builder<T : WorkspaceEntity> {
    var entitySource: EntitySource
  }
}
