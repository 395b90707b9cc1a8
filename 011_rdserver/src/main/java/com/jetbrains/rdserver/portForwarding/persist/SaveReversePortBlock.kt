/*
 * Wraps one reverse-forwarded port, fixed at construction, in a coroutine block that saves it
 * through the persistent manager, skipping the save while the per-project state token is absent.
 */
package com.jetbrains.rdserver.portForwarding.persist

import kotlinx.coroutines.CoroutineScope

internal class SaveReversePortBlock(
    private val portInfo: ReverseForwardedPortInfo
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not read; the port always comes from the constructor field.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        val component = PerProjectPortForwardingPersistentComponentBase.stateToken()
        // Nothing is saved while the token is missing
        if (component == null) {
            return
        }
        val persistentManager: PortForwardingPersistentManager = PortForwardingPersistentManager.getInstance()
        persistentManager.saveReversePort(portInfo)
    }
}
