package com.jetbrains.thinclient.services

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Property

/** Application service: whether the host lets this client change the project; no write access until it grants it. */
class ThinClientPermissionHost {
  /**
   * A Property, so listeners see each change; it stays false until the host grants access.
   */
  val writeAccess: Property<Boolean> = Property(false)

  fun hasWriteAccess(): Boolean = writeAccess.value

  companion object {
    @JvmStatic
    fun getInstance(): ThinClientPermissionHost = service()
  }
}
