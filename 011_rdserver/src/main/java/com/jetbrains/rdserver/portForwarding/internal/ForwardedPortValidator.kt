/*
 * Checks a proposed forwarded port against the ports already configured and returns a
 * PortForwardingResult describing the first problem found, or null when the port is acceptable.
 * validatePort picks a direction-specific check from the port's configuration. The direct and
 * reversed checks share three steps: the target must lie in the configured valid range, must not
 * already be forwarded in that direction, and must not form a loop with an opposite-direction
 * port. Message texts come from a packed string table that is decoded once at object
 * initialisation and then turned into readable strings on demand.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {

    // Encoded string table: two packed blocks of length-prefixed chunks, each chunk xor-masked with a block key
    private val encryptedStrings: Array<String?> = run {
        val strings = arrayOfNulls<String>(8)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var chunkLength = 5
        // Starts at -1 because the loop increments it before the first read, so the first chunk
        // begins at offset 0; later increments skip the length character.
        var position = -1
        var key = 73
        var lastBlock = false
        while (true) {
            position++
            val chars = packed.substring(position, position + chunkLength).toCharArray()
            var index = 0
            do {
                // Each character's mask comes from a seven-value cycle on its position within the
                // chunk and is combined with the current block key, so the same character decodes
                // differently in different positions and blocks.
                val mask = when (index % 7) {
                    0 -> 79
                    1 -> 103
                    2 -> 4
                    3 -> 116
                    4 -> 92
                    5 -> 83
                    else -> 12
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            strings[count++] = String(chars).intern()
            // Moves the position to the length character of the next chunk; reaching the block end
            // means the block is exhausted.
            position += chunkLength
            if (position < packedLength) {
                chunkLength = packed[position].code
                continue
            }
            // Only two blocks exist: after the second one is consumed the loop ends; otherwise the
            // state is reset for the second block with its own key and first chunk length.
            if (lastBlock) break
            packed = ""
            packedLength = packed.length
            chunkLength = 'C'.code
            position = -1
            key = 30
            lastBlock = true
        }
        strings
    }

    // Lazily filled cache of decoded strings
    private val decryptedStrings = arrayOfNulls<String>(8)

    private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

    // Key offsets selected by the first character of an encoded string
    private val substitutionTable = intArrayOf(
        145, 85, 200, 175, 147, 166, 130, 98, 49, 138, 107, 185, 13, 136, 23, 81,
        255, 16, 219, 65, 149, 213, 37, 79, 173, 3, 195, 177, 117, 109, 201, 24,
        20, 123, 155, 73, 125, 93, 180, 142, 27, 183, 39, 84, 78, 144, 235, 69,
        97, 193, 208, 86, 198, 250, 11, 105, 50, 230, 63, 206, 12, 44, 51, 140,
        62, 14, 242, 162, 61, 207, 119, 218, 239, 204, 96, 192, 217, 72, 238, 205,
        90, 170, 99, 111, 141, 160, 9, 161, 112, 94, 26, 252, 181, 6, 245, 89,
        237, 210, 174, 244, 59, 153, 135, 229, 15, 164, 67, 133, 184, 171, 151, 101,
        100, 74, 0, 224, 126, 222, 154, 178, 114, 36, 28, 25, 45, 236, 243, 46,
        42, 22, 71, 103, 43, 182, 227, 82, 40, 216, 196, 75, 179, 104, 202, 70,
        1, 34, 165, 60, 241, 83, 4, 108, 57, 32, 110, 113, 221, 163, 121, 249,
        17, 137, 212, 55, 240, 188, 199, 228, 30, 95, 215, 80, 7, 87, 159, 143,
        157, 190, 106, 38, 35, 139, 146, 148, 203, 176, 131, 167, 115, 231, 134, 189,
        128, 56, 102, 18, 66, 197, 29, 122, 2, 21, 225, 54, 31, 48, 187, 233,
        158, 223, 91, 132, 47, 150, 58, 120, 52, 68, 129, 92, 41, 152, 124, 254,
        191, 33, 253, 194, 251, 53, 232, 118, 186, 76, 168, 169, 209, 211, 19, 248,
        5, 127, 8, 214, 88, 246, 234, 220, 10, 247, 226, 172, 77, 64, 116, 156
    )

    /**
     * Returns the first failed check as a result, or null if the port passes every check; the
     * chosen branch decides which direction is checked.
     */
    fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? =
        port.configuration
            .let { configuration -> when {
                // Global and per-client direct ports share the backend-side checks, so both are
                // tested before the reversed and exposed cases; any other configuration type
                // throws IllegalStateException.
                isGlobalForwardedPort(configuration) || isPerClientDirectForwardedPort(configuration) -> validateDirectPort(ports, port)
                isPerClientReversedForwardedPort(configuration) -> validateReversePort(ports, port)
                isExposedPort(configuration) -> validateExposedPort(port)
                else -> error(decryptString(728966419, 728967204, -728989469) + configuration::class.simpleName)
            } }
            .also {
                // The guard avoids building the decoded message and concatenation when debug
                // logging is off.
                if (logger.isDebugEnabled)
                    logger.debug(decryptString(728966418, -728983674, -728989469) + it, null)
            }

    /**
     * Both bounds are inclusive; for example, with a range of 1..100, the value 100 yields null
     * and 101 yields PortOutOfValidRange carrying the range.
     */
    fun validatePortInRange(portNumber: Int): PortForwardingResult? =
        PortForwardingConfiguration
            .validPortsRange
            .let { portsRange ->
                portNumber <= portsRange.last && portsRange.first <= portNumber
            }
            .let { isInRange ->
                when {
                    isInRange -> null
                    else -> PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
                }
            }
    
    /**
     * Checks run in a fixed order through the elvis chain, so only the first failure is reported:
     * range, then an existing backend forward of the same target, then a loop with a reversed
     * port.
     */
    private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? =
        forwardedPort.let {
            // Throws IllegalArgumentException naming the configuration class if called with a port
            // that validatePort would not route here.
            require(isGlobalForwardedPort(it.configuration) || isPerClientDirectForwardedPort(it.configuration)) {
                decryptString(53939567, -53943520, -53958503) + it.configuration.javaClass.simpleName
            }
        }
            .let { forwardedPort.targetPortNumber }
            .let { targetPortNumber ->
                validatePortInRange(targetPortNumber) ?:
                run {
                    if (ForwardedPortsFilter.filterBackendForwardedPorts(ports, targetPortNumber).isNotEmpty())
                        PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
                    else
                        null
                } ?:
                run {
                    if (isBackendCyclicForwarding(ports, targetPortNumber))
                        PortForwardingResult.CyclicForwardingError(targetPortNumber)
                    else
                        null
                }
            }
    
    /**
     * Mirror of validateDirectPort for reversed ports: duplicates are looked up among frontend
     * forwards and loops through isFrontendCyclicForwarding.
     */
    private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? =
        forwardedPort.configuration.let {
            require(isPerClientReversedForwardedPort(it)) {
                decryptString(-222353261, 222334980, 222334308) + it.javaClass.simpleName
            }
        }
            .let { forwardedPort.targetPortNumber }
            .let { targetPortNumber ->
                validatePortInRange(targetPortNumber) ?:
                run {
                    if (ForwardedPortsFilter.filterFrontendForwardedPorts(ports, targetPortNumber).isNotEmpty())
                        PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
                    else
                        null
                } ?:
                run {
                    if (isFrontendCyclicForwarding(ports, targetPortNumber))
                        PortForwardingResult.CyclicForwardingError(targetPortNumber)
                    else
                        null
                }
            }
    
    /**
     * Exposed ports have no duplicate or loop checks; only the range check applies.
     */
    private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? =
        forwardedPort.configuration.let {
            require(isExposedPort(it)) {
                decryptString(-474851207, 474869397, 474873229) + it::class.simpleName
            }
        }
            .let { forwardedPort.targetPortNumber }
            .let { targetPortNumber ->
                validatePortInRange(targetPortNumber)
            }

    /**
     * True when the port number closes a loop in either direction.
     */
    private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int) =
        isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)

    /**
     * Looks for a DIRECT port targeting portNumber that pairs with a REVERSED port whose
     * counterpart is portNumber; the early returns skip the pairwise search when either side has
     * no candidates.
     */
    private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {

        val thisConfiguredForwardedPorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.DIRECT, portNumber)
        if (thisConfiguredForwardedPorts.isEmpty())
            return false

        val counterpartConfiguredForwardedPorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.REVERSED, portNumber)
        if (counterpartConfiguredForwardedPorts.isEmpty())
            return false

        return thisConfiguredForwardedPorts.any { targetPort ->

            counterpartConfiguredForwardedPorts.any {
                isPortsCauseCyclicForwarding(targetPort, it)
            }
        }
    }

    /**
     * Same search as the backend case with the roles swapped: DIRECT ports are matched on their
     * counterpart number and REVERSED ports on their target number.
     */
    private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {

        val thisConfiguredForwardedPorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.DIRECT, portNumber)
        if (thisConfiguredForwardedPorts.isEmpty())
            return false

        val counterpartConfiguredForwardedPorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.REVERSED, portNumber)
        if (counterpartConfiguredForwardedPorts.isEmpty())
            return false

        return thisConfiguredForwardedPorts.any { targetPort ->

            counterpartConfiguredForwardedPorts.any {
                isPortsCauseCyclicForwarding(targetPort, it)
            }
        }
    }

    /**
     * A loop exists when each port's target is the other's counterpart; for example, a direct port
     * 8080 to 9090 and a reversed port 9090 to 8080 send traffic back to where it started.
     */
    private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {

        val directTargetPortNumber = directPort.targetPortNumber
        val reverseTargetPortNumber = reversePort.targetPortNumber

        return directTargetPortNumber == reversePort.counterpartPortNumber && directPort.counterpartPortNumber == reverseTargetPortNumber
    }

    // Decodes an entry of the string table; the entry index and the rolling keys are derived from the arguments
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
        // The three arguments combine into a table index, which must land within the eight slots
        // or the array access throws.
        val index = (selector xor key xor 0xffffa5f2.toInt()) and 0xffff
        // Each entry is decoded at most once per index; later calls return the cached, interned
        // string.
        if (decryptedStrings[index] == null) {
            val chars = encryptedStrings[index]!!.toCharArray()
            // The first encoded character selects an offset from the substitution table, which is
            // subtracted from the even and odd starting keys.
            val offset = substitutionTable[chars[0].code and 0xff]
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - offset
            // Wraps a negative key back into 0..255; for example, a low byte of 10 with offset 20
            // gives -10, stored as 246.
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate rolling keys, and each key is rotated right by
            // three bits within a byte and mixed with the character just produced, so every output
            // depends on all earlier ones at the same parity.
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            decryptedStrings[index] = String(chars).intern()
        }
        return decryptedStrings[index]!!
    }
}
