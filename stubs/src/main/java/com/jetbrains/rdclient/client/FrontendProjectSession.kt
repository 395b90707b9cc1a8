// Stand-in for the platform's frontend project session: this client's session in one project, with its protocol model.
package com.jetbrains.rdclient.client

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ProtocolModel

class FrontendProjectSession(val project: Project) {
  val protocolModel: ProtocolModel = ProtocolModel()
}
