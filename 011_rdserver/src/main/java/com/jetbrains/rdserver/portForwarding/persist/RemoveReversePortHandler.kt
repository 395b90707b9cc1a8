/*
 * Removes the reverse-forwarded port passed on each call from the persistent manager, as a
 * suspending function object, but only once the per-project state token is available.
 */
package com.jetbrains.rdserver.portForwarding.persist

internal class RemoveReversePortHandler :
    suspend (ReverseForwardedPortInfo) -> Unit {
    override suspend operator fun invoke(info: ReverseForwardedPortInfo) {
        val component = PerProjectPortForwardingPersistentComponentBase.stateToken()
        // Nothing is removed while the token is missing
        if (component == null) {
            return
        }
        val persistentManager: PortForwardingPersistentManager = PortForwardingPersistentManager.getInstance()
        persistentManager.removeReversePort(info)
    }
}
