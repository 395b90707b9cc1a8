// Stand-in for the platform's port-forwarding Suggestion: a port found listening that the user may forward.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import java.util.UUID

data class Suggestion(val id: UUID, val portNumber: Int)
