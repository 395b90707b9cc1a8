/*
 * Runs one client session per connection-settings value: each value emitted by a StateFlow gets a
 * fresh transport lifetime, and the previous session's lifetime is ended first. runSession
 * connects the transport, resolves a host target and runs a handshake through x.O. It then either
 * throws ReconnectionException or hands the target to the controller and waits until the
 * controller state moves away from o.g. monitorPings also times each successful run and reports it
 * to the usage collector. Log texts come from a companion string table that is decoded lazily and
 * cached per slot.
 */
package com.jetbrains.thinclient.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.O.J
import com.intellij.platform.split.connection.O.o
import com.intellij.platform.split.connection.O.O.u
import com.intellij.platform.split.connection.O.O.x
import com.intellij.platform.split.connection.O.O.z
import com.intellij.platform.split.connection.O.t.v.n
import com.intellij.platform.split.connection.v.q
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.threading.coroutines.nextValue
import com.jetbrains.thinclient.connection.errors.ReconnectionException
import com.jetbrains.thinclient.diagnostics.ProtocolPingTracker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.TimeSource

internal class ReconnectionManager private constructor(val host: ClientSession2) {
    /**
     * Nested in host.lifetime, so ending the host ends every session; next() terminates the
     * previous session's lifetime before issuing a new one.
     */
    private val lifetimes: SequentialLifetimes = SequentialLifetimes(host.lifetime)

    private val controller = host.controllerHandle
    private val sessionLabel: String = host.controllerHandle.O()
    private val clientId: ClientId = host.controllerHandle.O()
    /**
     * Captured once at construction and sent with every reconnection event.
     */
    private val sessionId: String = host.connectionInfo.sessionId

    /**
     * Returns normally only through the z branch, because the u and null branches throw;
     * everything it creates is bound to transportLifetime.
     */
    private suspend fun runSession(transportLifetime: Lifetime, connectionSettings: ClientState) {
        // Each decrypt call below combines its fixed index and seed expressions with this key to
        // pick and decode one cached message.
        val stringKey = 24160056200925L.toInt()
        val targetResolver = n(transportLifetime)
        val connectionGroups = TransportConnector.connect(transportLifetime, connectionSettings, null).O()

        targetResolver.O(connectionGroups)
        logger.logWithSession(decrypt(-865193070 - -32705, -865193070 - -(-31018).toChar().code, stringKey))
        val clientHostTarget = targetResolver.O(transportLifetime)
        logger.info(
            decrypt(-865193070 - -32704, -865193070 - -(-14077).toChar().code, stringKey) + sessionLabel +
                decrypt(-865193070 - -32707, -865193070 - -(-29599).toChar().code, stringKey) + clientHostTarget.name
        )

        // The when covers u, z and null; any other result type falls through directly to
        // controller.v().
        when (val pseudoChanger = x.O(clientId, ConnectionOptions.current.handshakeOptions, clientHostTarget)) {
            is u -> throw ReconnectionException(controller.name + decrypt(-865193070 - -32706, 865193070 - 25661, stringKey))
            is z -> {
                logger.info(controller.O() + decrypt(-865193070 - -32709, -865193070 - -28377, stringKey) + clientId.value)
                logger.logWithSession(decrypt(-865193070 - -32711, -865193070 - -32309, stringKey) + clientHostTarget.name)
                controller.O(clientHostTarget)
                logger.logWithSession(decrypt(-865193070 - -32710, 865193070 - (-17179).toChar().code, stringKey))

                // Suspends until the value of controller.O() satisfies isNotDefaultState, so
                // runSession does not return before the controller leaves o.g.
                controller.O().nextValue { isNotDefaultState(it) }
            }
            null -> {
                // Calls V on clientHostTarget.O() before the failure is thrown.
                clientHostTarget.O().V()
                throw ReconnectionException(controller.name + decrypt(-865193070 - -32708, -865193070 - -22663, stringKey))
            }
        }

        // Reached only after the z branch has finished waiting.
        controller.v()
    }

    private fun isNotDefaultState(state: J): Boolean = state != o.g

    /**
     * StateFlow.collect never completes normally, hence the Nothing return type; a runSession
     * exception ends collection and propagates out of coroutineScope.
     */
    private suspend fun monitorConnectionInfo(connectionInfoFlow: StateFlow<ClientState>): Nothing {
        coroutineScope {
            connectionInfoFlow.collect { connectionSettings ->
                runSession(lifetimes.next(), connectionSettings)
            }
        }
    }

    /**
     * A new value emitted while a session is running is conflated by StateFlow and handled after
     * runSession returns.
     */
    private suspend fun monitorPings(connectionInfoFlow: StateFlow<ClientState>, pingTracker: ProtocolPingTracker): Nothing {
        coroutineScope {
            connectionInfoFlow.collect { connectionSettings ->
                val reconnectionStart = TimeSource.Monotonic.markNow()
                runSession(lifetimes.next(), connectionSettings)
                // Skipped when runSession throws, so only completed sessions are reported.
                reportReconnection(reconnectionStart.elapsedNow())
            }
        }
    }

    /**
     * Ping values are read at report time, not at session start; the duration is truncated to
     * whole milliseconds, e.g. 1999.7 ms is sent as 1999.
     */
    private fun reportReconnection(reconnectionDuration: Duration) {
        val pingTracker = host.pingTracker
        CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onReconnectionSucceeded(
            host.connectionInfo.state,
            true,
            sessionId,
            pingTracker.pingDirect.value,
            pingTracker.pingUiThread.value,
            reconnectionDuration.inWholeMilliseconds,
            q.O(host.connectionInfo)
        )
    }

    /**
     * Wraps text with two decoded fragments around sessionLabel and writes it through the
     * companion logger, passing throwable along.
     */
    private fun Logger.logWithSession(text: String, throwable: Throwable? = null) {
        val stringKey = 47121921032188L.toInt()
        logger.info(
            decrypt(-1834848930 - -21778, 1834848930 - (-31766).toChar().code, stringKey) + sessionLabel +
                decrypt(-1834848930 - -21779, 1834848930 - (-29362).toChar().code, stringKey) + text,
            throwable
        )
    }

    companion object {
        // Per-position keys for unpacking the string table.
        private val SEGMENT_KEYS = intArrayOf(104, 91, 36, 80, 38, 121, 107)

        // Per-string keys, chosen by the first character of an encoded string.
        private val CHAR_KEYS = intArrayOf(
            164, 110, 119, 123, 217, 40, 26, 197, 211, 254,
            1, 139, 73, 21, 48, 202, 175, 65, 249, 194,
            16, 86, 33, 146, 101, 42, 196, 62, 129, 251,
            152, 82, 182, 255, 237, 166, 63, 74, 252, 223,
            250, 0, 220, 116, 145, 241, 203, 193, 29, 227,
            84, 189, 162, 229, 15, 156, 131, 226, 14, 248,
            153, 178, 204, 31, 222, 201, 195, 214, 25, 60,
            187, 173, 169, 224, 228, 188, 46, 4, 103, 47,
            76, 81, 66, 213, 132, 206, 176, 87, 69, 143,
            90, 167, 58, 246, 150, 200, 144, 163, 30, 118,
            19, 122, 22, 18, 165, 225, 161, 158, 128, 55,
            198, 141, 93, 13, 239, 61, 247, 111, 234, 88,
            121, 181, 120, 23, 230, 37, 2, 91, 105, 114,
            54, 124, 236, 159, 77, 160, 179, 108, 151, 99,
            130, 113, 149, 64, 71, 35, 157, 238, 28, 215,
            172, 68, 245, 148, 17, 75, 80, 235, 138, 36,
            125, 104, 115, 207, 49, 210, 174, 34, 94, 154,
            7, 184, 243, 117, 192, 67, 51, 102, 253, 107,
            177, 41, 209, 56, 59, 186, 109, 78, 70, 171,
            240, 50, 190, 147, 232, 100, 183, 170, 219, 180,
            185, 199, 45, 72, 218, 136, 244, 221, 92, 191,
            112, 38, 20, 155, 216, 79, 39, 83, 242, 89,
            233, 3, 57, 106, 5, 127, 32, 208, 98, 9,
            140, 231, 96, 8, 168, 27, 135, 12, 205, 11,
            126, 10, 85, 137, 95, 53, 52, 142, 133, 24,
            97, 6, 134, 43, 44, 212
        )

        /**
         * Filled during companion initialization, so the table exists before any decrypt call.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()

        /**
         * One cache slot per unpacked string; a slot stays null until decrypt first asks for it.
         */
        private val decryptedStrings = arrayOfNulls<String>(14)

        private val logger: Logger = Logger.getInstance(Companion::class.java)

        // Splits the packed segments into their encoded strings; every entry after
        // the first one of a segment is preceded by its length.
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(14)
            var count = 0
            val segments = listOf(
                Triple("", '\''.code, 46),
                Triple("", '\u0005'.code, 92)
            )
            for ((data, firstLength, segmentKey) in segments) {
                var length = firstLength
                // Starts at -1 because the loop increments offset first, which also steps over
                // each length character after the first entry.
                var offset = -1
                while (true) {
                    offset++
                    val chars = data.substring(offset, offset + length).toCharArray()
                    for (i in chars.indices) {
                        // The position key repeats every 7 characters, e.g. index 9 uses
                        // SEGMENT_KEYS[2], mixed with the segment's own key.
                        chars[i] = (chars[i].code xor (segmentKey xor SEGMENT_KEYS[i % 7])).toChar()
                    }
                    // count carries across segments, so the second segment's strings follow the
                    // first's in the shared array.
                    strings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= data.length) {
                        break
                    }
                    // The character right after an entry holds the next entry's length.
                    length = data[offset].code
                }
            }
            return strings
        }

        // Decodes a string constant once and caches it.
        private fun decrypt(index: Int, seed: Int, key: Int): String {
            // Masking to 16 bits yields the slot; the same index and key always give the same
            // slot, so the cache can be shared.
            val slot = (index xor key xor 0xfffffd8c.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the first encoded character selects the shift.
                val shift = CHAR_KEYS[chars[0].code and 0xff]
                val mixed = seed xor key
                // Wrapped into 0..255, e.g. low byte 10 with shift 40 gives -30, then 226.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Uses the second byte of mixed, so even and odd positions start from different
                // keys.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and mixes in the just-decoded
                        // character, so each key depends on all earlier output at that parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so later calls for this slot skip decoding.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
