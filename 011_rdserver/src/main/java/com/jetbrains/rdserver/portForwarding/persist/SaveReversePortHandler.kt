/*
 * Saves whichever reverse-forwarded port is passed on each call to the persistent manager, doing
 * nothing until the per-project state token exists, so one handler instance can serve many ports.
 */
package com.jetbrains.rdserver.portForwarding.persist

internal class SaveReversePortHandler :
    suspend (ReverseForwardedPortInfo) -> Unit {
    override suspend operator fun invoke(info: ReverseForwardedPortInfo) {
        val component = PerProjectPortForwardingPersistentComponentBase.stateToken()
        // Nothing is saved while the token is missing
        if (component == null) {
            return
        }
        val persistentManager: PortForwardingPersistentManager = PortForwardingPersistentManager.getInstance()
        persistentManager.saveReversePort(info)
    }
}
