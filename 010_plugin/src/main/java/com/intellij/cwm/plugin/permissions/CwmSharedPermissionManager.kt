package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import java.util.concurrent.ConcurrentHashMap

/** The permissions the host gave each guest of the project; a guest starts read-only. */
class CwmSharedPermissionManager {
  /**
   * Keyed by client id, so all project sessions of one client share one entry. Entries are never
   * removed here.
   */
  private val models = ConcurrentHashMap<ClientId, PermissionModel>()

  /**
   * A client without an entry gets DEFAULT_MODEL: read-only, with no excluded files.
   */
  fun getClientPermissionModel(session: ClientProjectSession): PermissionModel = models[session.clientId] ?: DEFAULT_MODEL

  fun applyClientPermissionModel(session: ClientProjectSession, model: PermissionModel) {
    // Replaces any earlier model of the same client.
    models[session.clientId] = model
  }

  companion object {
    val DEFAULT_MODEL: PermissionModel = PermissionModel(PermissionsMode.READ_ONLY, emptyList())

    fun getInstance(project: Project): CwmSharedPermissionManager = project.service<CwmSharedPermissionManager>()
  }
}

/** The permissions as usage statistics record them: the access level's name. */
fun PermissionModel.toStatisticsData(): String = mode.name.lowercase()
