/*
 * Wraps an already-open SocketChannel as an Endpoint, finishes its connect on an IO coroutine tied
 * to the given lifetime, and publishes the outcome through the connected property. The init block
 * logs every state change and launches runConnection, which moves the property to ConnectedState,
 * later to ClosedState once the socket stops being connected, or to a CancelledValue on failure.
 * When the lifetime ends, closeChannel cancels that job and closes the socket. Log and exception
 * texts come from the companion, which unmasks packed text once and decodes each slot on first
 * use, caching the result.
 */
package com.intellij.platform.split.connection.support

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.bandwidth.CancelledValue
import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectedState
import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.state.config.services.ConnectionServices
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds

/**
 * The channel must be open at construction, and the lifetime bounds both the state-logging
 * subscription and the connection job.
 */
class SocketConnection(lifetime: Lifetime, name: String, private val channel: SocketChannel) : Endpoint {

    override val name: String = decodeString(1005175830 - (-1664).toChar().code, -1005175830 - -(-8015).toChar().code, 10218732303063L.toInt()) + name + ""

    /**
     * Observable connection state, written only by runConnection through set or trySetValue.
     */
    override val connected: LockedProperty = LockedProperty()

    private val log get() = ProxyLogHolder.log

    init {
        // A closed channel fails construction with IllegalArgumentException, whose message joins
        // the name, decoded text and the class simple name.
        require(channel.isOpen) {
            this.name + decodeString(1005175830 - (-1659).toChar().code, -1005044760 + -(-5244).toChar().code, 10218732303063L.toInt()) +
                this.javaClass.simpleName + decodeString(1005175830 - (-1658).toChar().code, 1005044760 + (-15103).toChar().code, 10218732303063L.toInt())
        }

        // The subscription ends with the lifetime, and every transition, the first included, is
        // routed to logStateChange.
        connected.adviseWithPrev(lifetime) { previous, state ->
            logStateChange(previous, state)
        }

        // The soft-cancellation timeout is read once, here, at construction, and on termination
        // closeChannel receives the running job so it can cancel it before closing the socket.
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(
            decodeString(1005175830 - (-1661).toChar().code, 1005044760 + (-9028).toChar().code, 10218732303063L.toInt()),
            ConnectionServices.softCancellationTimeout().get(),
            { job -> closeChannel(job) },
            Dispatchers.IO
        ) {
                runConnection()
        }
    }

    internal suspend fun runConnection() {
        // Single key shared by every decodeString call in this method.
        val stringKey = 125765462293979L.toInt()
        // Polling step while waiting for the connect to complete, despite its name.
        val timeout = 10.milliseconds;
        // Polling step while the socket stays connected.
        val interval = 50.milliseconds;

        try {
            if(log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4946, 229896780 + 4784, stringKey), null)

            try {
                if (log.isTraceEnabled) log.trace(name + decodeString(229896780 + 4933, -229896780 - 17021, stringKey))
                // runInterruptible lets coroutine cancellation interrupt the blocking
                // finishConnect call instead of waiting for it.
                runInterruptible {
                    channel.finishConnect()
                }
            } catch (e: Throwable) {
                log.warn(name + decodeString(229896780 + 4932, -229896780 - 23743, stringKey), e)
                connected.trySetValue(CancelledValue(e))
                return;
            }
            if (log.isTraceEnabled) log.trace(name + decodeString(229896780 + 4935, 229896780 + 30351, stringKey))

            // Poll until the connection is established or the channel gets closed
            while (!channel.isConnected && channel.isOpen) {
                delay(timeout)
            }

            // Closed before connecting counts as a failure and is reported as a CancelledValue
            // wrapping a new IOException.
            if (!channel.isOpen) {
                if(log.isTraceEnabled) log.trace(name + decodeString(229896780 + 4934, -229896780 - 19565, stringKey))
                connected.trySetValue(CancelledValue(IOException(decodeString(229896780 + 4937, 229896780 + 18685, stringKey))))
                return;
            }

            if (log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4936, -229896780 - 12147, stringKey), null)
            // Reached only after isConnected has been observed true.
            connected.set(ConnectedState)
            if (log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4939, 229896780 + 30342, stringKey), null)

            // Keep polling while connected; the state becomes closed once the connection drops
            try {
                // Checked every 50 ms, so a dropped connection is noticed up to one interval late.
                while (channel.isConnected) {
                    delay(interval)
                }
            } catch (e: Throwable) {
                if (log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4925, -229896780 - 12652, stringKey), null)
                connected.set(ClosedState)
                throw e
            }
            if (log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4938, 229896780 + 10746, stringKey), null)
            // Normal exit: the channel reported not connected, so the state becomes closed.
            connected.set(ClosedState)
            if (log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4924, -229896780 - 19494, stringKey), null)
        } catch (e: CancellationException) {
            if (log.isDebugEnabled) log.debug(name + decodeString(229896780 + 4927, 229896780 + (-29315).toChar().code, stringKey), null)
            throw e
        } catch (e : Throwable) {
            log.warn(name + decodeString(229896780 + 4926, -229896780 - 16382, stringKey) + e.message, e)
            connected.trySetValue(CancelledValue(e))
        }
    }

    private fun logStateChange(previous: Maybe<ConnectionState>, state: ConnectionState) {
        // On the first notification there is no previous value, so asNullable passes null.
        log.info(describe(previous.asNullable, state))
    }

    /**
     * Returns the same channel object, so reads and writes go straight to the socket.
     */
    override val byteChannel: ByteChannel
        get() = channel

    private fun closeChannel(ex: Job) {
        // Cancelling first makes runConnection stop at its next delay, before the socket is closed
        // under it.
        ex.cancel()
        if(channel.isOpen) {
            val log = log
            // Cancellation exceptions from close are rethrown so they keep propagating, while any
            // other failure is only logged at warn level.
            try {
                channel.close()
            }
            catch (ex: ProcessCanceledException) {
                throw ex
            }
            catch (ex: CancellationException) {
                throw ex
            }
            catch (e: Throwable) {
                log.warn(null, e)
            }
        }
    }

    private companion object {
        /**
         * 256 entries, indexed by the low byte of an encoded string's first char to get the shift
         * used in decodeString.
         */
        private val KEY_TABLE = intArrayOf(
            145, 180, 47, 157, 170, 169, 117, 122, 71, 241, 201, 48, 129, 182, 250, 89,
            190, 197, 239, 88, 124, 238, 108, 225, 10, 189, 121, 118, 64, 175, 214, 149,
            158, 123, 205, 43, 127, 144, 213, 226, 228, 141, 51, 152, 208, 109, 20, 66,
            101, 68, 120, 102, 220, 177, 131, 93, 255, 191, 98, 44, 91, 80, 126, 52,
            174, 154, 217, 232, 230, 248, 155, 26, 61, 134, 7, 115, 65, 45, 58, 9,
            186, 204, 113, 8, 234, 224, 1, 223, 139, 215, 67, 104, 166, 99, 6, 133,
            167, 18, 252, 85, 178, 12, 247, 185, 184, 55, 92, 53, 87, 211, 111, 107,
            29, 49, 143, 199, 125, 16, 173, 212, 28, 56, 97, 183, 203, 210, 156, 221,
            246, 54, 218, 192, 179, 70, 37, 148, 105, 35, 163, 75, 206, 3, 21, 114,
            72, 112, 216, 151, 231, 193, 168, 74, 240, 119, 165, 14, 235, 27, 219, 110,
            195, 17, 84, 140, 135, 4, 15, 32, 136, 103, 5, 81, 30, 62, 251, 243,
            153, 2, 95, 137, 50, 142, 187, 253, 249, 60, 207, 229, 236, 40, 132, 79,
            36, 188, 160, 196, 13, 24, 46, 147, 106, 242, 31, 22, 130, 138, 200, 227,
            11, 128, 39, 42, 161, 237, 100, 19, 41, 86, 82, 176, 233, 222, 244, 146,
            76, 23, 116, 77, 90, 25, 57, 164, 34, 0, 209, 63, 83, 202, 159, 171,
            38, 254, 162, 73, 96, 181, 150, 59, 194, 78, 198, 69, 245, 94, 33, 172
        )

        /**
         * Unmasked parts, indexed by slot.
         */
        private val encodedStrings: Array<String?>
        /**
         * Per-slot cache filled lazily by decodeString, with the same 24 slots as encodedStrings.
         */
        private val decodedStrings: Array<String?>

        init {
            // Splits the packed data into length-prefixed parts and unmasks each of them
            val parts = arrayOfNulls<String>(24)
            var count = 0
            var data = ""
            var dataLength = "".length
            // The first block uses part length 8 and key 90, the second block 7 and 84.
            var partLength = 8
            var position = -1
            var partKey = 90
            var lastData = false
            while (true) {
                position++
                val part = data.substring(position, position + partLength)
                parts[count++] = unmaskPart(part, partKey)
                position += partLength
                // While data remains, the char at position holds the next part's length, and the
                // loop skips past it on the following pass.
                if (position < dataLength) {
                    partLength = data[position].code
                    continue
                }
                // Set after the first block, so the loop runs through two blocks and then stops.
                if (lastData) {
                    break
                }
                data = ""
                dataLength = "".length
                partLength = 7
                position = -1
                partKey = 84
                lastData = true
            }
            encodedStrings = parts
            decodedStrings = arrayOfNulls(24)
        }

        /**
         * XORs each char with key xor a mask that cycles over seven values by index mod 7; for
         * example, index 8 gives 8 % 7 = 1, mask 61, and with key 90 the char is XORed with 90 xor
         * 61 = 103. The do-while touches chars[0] before any check, so the part must be non-empty.
         */
        private fun unmaskPart(part: String, key: Int): String {
            val chars = part.toCharArray()
            var index = 0
            do {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 61
                    2 -> 102
                    3 -> 126
                    4 -> 11
                    5 -> 38
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            return String(chars).intern()
        }

        // Lazily decodes and caches the string constant of the selected slot
        fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot must fall in 0 until 24, or the array access throws.
            val slot = (index xor key xor 0x7842) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                val shift = KEY_TABLE[chars[0].code and 0xff]
                // The low byte of seed xor key seeds the even-index key, and the next byte seeds
                // the odd-index key, each reduced by shift and wrapped into 0..255; for example, a
                // low byte of 10 with shift 20 gives -10 + 256 = 246.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys; after each char, the key is
                // rotated right by 3 within 8 bits and XORed with the decoded char, so 1 becomes
                // 32 before that XOR.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Each slot is decoded at most once, and later calls return the cached interned
                // string.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

}
