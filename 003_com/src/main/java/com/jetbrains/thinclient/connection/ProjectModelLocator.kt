package com.jetbrains.thinclient.connection

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ProtocolModel
import com.jetbrains.rdclient.client.getProtocolModel

/** Finds the protocol model a client shares with the backend for a project. */
object ProjectModelLocator {
  /**
   * Only forwards to getProtocolModel, so callers share one way to reach it.
   */
  fun getModel(project: Project): ProtocolModel = project.getProtocolModel()
}
