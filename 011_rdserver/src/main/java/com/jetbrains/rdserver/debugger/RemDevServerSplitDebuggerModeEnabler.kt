/*
 * Decides whether the debugger runs in split mode on this server. The answer combines an optional
 * flow flag, whether the process is a remote-development host, whether the platform is IntelliJ,
 * and a registry key read once when the companion object initializes.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.idea.AppMode
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.intellij.xdebugger.impl.XDebuggerSplitModeEnabler

class RemDevServerSplitDebuggerModeEnabler : XDebuggerSplitModeEnabler {

    override fun useSplitDebuggerMode(): Boolean {
        val flag: String? = BackendDebuggerHost.flowFlag()
        var enabled: Boolean

        try {
            // This host check only serves the early exit below; the variable is overwritten
            // afterwards, so with no flag the result depends on the platform alone.
            enabled = AppMode.isRemoteDevHost()
            if (flag != null && !enabled) {
                return false
            }
        } catch (e: RuntimeException) {
            // Rethrows the very exception caught, unchanged.
            throw passThroughException(e)
        }

        enabled = PlatformUtils.isIntelliJ()

        // With a flag on an IntelliJ remote host, the registry value decides; a non-IntelliJ
        // platform stays false.
        if (flag != null) {
            if (enabled) {
                enabled = Registry.`is`(registryKey)
            }
        }

        return enabled
    }

    private companion object {

        val registryKey: String = decryptString()

        // XOR-decodes the obfuscated registry key
        private fun decryptString(): String {
            val chars = "".toCharArray()
            for (i in chars.indices) {
                val keyPart = when (i % 7) {
                    0 -> 60
                    1 -> 89
                    2 -> 28
                    3 -> 33
                    4 -> 4
                    5 -> 24
                    else -> 89
                }
                chars[i] = (chars[i].code xor (65 xor keyPart)).toChar()
            }
            // Interning returns the canonical pooled instance of the string.
            return String(chars).intern()
        }

        private fun passThroughException(e: RuntimeException): RuntimeException {
            return e
        }

    }
}
