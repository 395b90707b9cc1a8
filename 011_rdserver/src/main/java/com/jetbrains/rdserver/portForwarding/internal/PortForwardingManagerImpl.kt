/*
 * Keeps the session's list of forwarded ports and adds, removes and queries it on the event
 * dispatch thread. Direct ports are checked against a snapshot of the list, logged and appended
 * right away. Reverse ports pass the same check, then suspend while the controller client is asked
 * to confirm, and are appended only if it accepts. Every creation first requires the enabled flag
 * to be true. The companion holds encoded text for log and error messages, decoded once when the
 * class loads and finished lazily on first use.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Implements the shared list handling of PortForwardingManager; it is abstract, so subclasses
 * supply whatever else the service needs.
 */
abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {

    /**
     * Starts false, so every create call fails its enabled check until something sets this to
     * true; isPortForwardingEnabled reads it directly.
     */
    val portForwardingEnabled = Property(false)

    /**
     * The only store of forwarded ports here: the two create methods append to it and removePort
     * takes from it.
     */
    private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()
    /**
     * Gives internal code the same list under a read-only viewable type, so it can filter or
     * observe the ports but not change them.
     */
    internal val forwardedPorts: IViewableList<ForwardedPortImpl> get() = mutableForwardedPortsList

    @Deprecated("Please use tryCreatePort() method instead.")
    protected fun createPort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPort {
        val result = createDirectPort(portNumber, configuration, presentation, labels)
        return when (result) {
            is PortForwardingResult.Success -> result.port
            is PortForwardingResult.Error -> {
                // Only PortAlreadyForwarded becomes a PortAlreadyForwardedException that carries
                // the clashing port; any other error becomes an IllegalStateException via error().
                when (result) {
                    is PortForwardingResult.PortAlreadyForwarded
                    -> {
                        // Per-client reversed ports conflict with frontend ports, all other ports with backend ports.
                        val isPerClientReverseForwarding = configuration.isPerClientReversedForwardedPort()
                        // single() needs exactly one matching port in the chosen filter; with none
                        // or several it throws instead of reaching the intended exception.
                        val conflictingPort = if (isPerClientReverseForwarding)
                            ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, portNumber).single()
                        else
                            ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber).single()
                        // Rethrown with the validator's message, so callers get the same text as
                        // the result-based API.
                        throw PortAlreadyForwardedException(result.message, conflictingPort)
                    }
                    else -> error(result.message)
                }
            }
        }
    }

    protected fun createDirectPort(portNumber: Int,
                                   configuration: PortConfiguration,
                                   presentation: PortPresentation,
                                   labels: Set<String> = emptySet()): PortForwardingResult {
        // The list is read and written only on the EDT in this class, so this check makes the
        // validation and the add below a single step with no interleaving.
        ThreadingAssertions.assertEventDispatchThread()
        // Fails with IllegalArgumentException while the enabled property is false, before any port
        // object is built.
        assertPortForwardingEnabled()

        val portToAdd = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
        // Validates against a copied snapshot; a non-null result is already an Error and is handed
        // back as it is, with nothing added or logged.
        val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), portToAdd)
        if (validationResult != null) {
            return validationResult
        }

        // Only the simple class name goes to the log, together with the moniker from getMoniker,
        // which fails on configuration types other than URL exposure and TCP forwarding.
        val portConfigurationType = portToAdd.configuration.javaClass.simpleName
        val portConfigurationMoniker = getMoniker(configuration)
        logger.info(decryptString(1787139450 + 12365, 1787139450 + 10231, 84707132154912L.toInt()) + portNumber +
                    decryptString(1787139450 + 12366, -1787139450 + 1216, 84707132154912L.toInt()) + portConfigurationType +
                    decryptString(1787139450 + 12367, -1787139450 - 717, 84707132154912L.toInt()) + portConfigurationMoniker +
                    decryptString(1787139450 + 12368, -1787139450 - 26412, 84707132154912L.toInt()) + labels)

        // Adding to the viewable list is what publishes the port to observers of forwardedPorts;
        // it happens only after validation and the first log line.
        mutableForwardedPortsList.add(portToAdd)
        logger.info(decryptString(1787139450 + 12369, -1787139450 - 19783, 84707132154912L.toInt()) + portNumber)

        return PortForwardingResult.Success(portToAdd)
    }

    /**
     * Same steps as createDirectPort, with a user confirmation between validation and the add; it
     * must be called from the EDT, which the assertion checks on entry.
     */
    protected suspend fun createReversePort(
        portNumber: Int,
        configuration: PortConfiguration,
        presentation: PortPresentation,
        labels: Set<String> = emptySet(),
    ): PortForwardingResult {
        ThreadingAssertions.assertEventDispatchThread()
        assertPortForwardingEnabled()

        val portToAdd = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
        val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), portToAdd)
        if (validationResult != null) {
            return validationResult
        }

        // Asked only once validation has passed, so a request that would be rejected anyway never
        // prompts the client.
        val isCreationAllowed = isForwardingConfirmed(portNumber)
        if (!isCreationAllowed) {
            // A refusal is reported as a result, not thrown, and leaves the list unchanged.
            return PortForwardingResult.DeclinedByUsers(portNumber)
        }
        mutableForwardedPortsList.add(portToAdd)
        logger.info(decryptString(-583785780 - 35473, 583785780 + 13782, 4994463168982L.toInt()) + portNumber)

        return PortForwardingResult.Success(portToAdd)
    }

    override fun isPortForwardingEnabled(): Boolean {
        return portForwardingEnabled.value
    }

    @RequiresEdt
    override fun removePort(port: ForwardedPort): Boolean {
        // Logs the attempt before the membership check, so ports that are not in the list are
        // logged too.
        logger.info(decryptString(-85719780 + 8276, -85719780 + 10319, 126443751490689L.toInt()) + port.targetPortNumber)
        // A port that is not in the list, for example one already removed, yields false and is not
        // marked invalid.
        val isValidPort = mutableForwardedPortsList.contains(port)
        if (!isValidPort) {
            if (logger.isDebugEnabled) {
                logger.debug(decryptString(-85719780 + 8279, 85719780 - 3878, 126443751490689L.toInt()) + port.targetPortNumber +
                             decryptString(-85719780 + 8278, -85719780 + 10331, 126443751490689L.toInt()), null)
            }
            return false
        }
        (port as ForwardedPortImpl).isValid = false
        // The port is marked invalid just before it is removed, so holders of the object can see
        // it no longer applies; the return value is that of the list removal.
        return mutableForwardedPortsList.remove(port)
    }

    @RequiresEdt
    override fun getPorts(label: String): List<ForwardedPort> {
        // Matches the label exactly and returns a new list, so later changes to the store do not
        // show in it.
        return mutableForwardedPortsList.filter { it.labels.contains(label) }
    }

    @RequiresEdt
    override fun getPorts(): List<ForwardedPort> {
        // Returns a copy, so callers can keep or iterate it while ports are added or removed.
        return mutableForwardedPortsList.toList()
    }

    @RequiresEdt
    @Deprecated("Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
    override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
        // Considers only DIRECT ports whose target number equals the given one; reverse ports on
        // that number are not returned.
        return ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(forwardedPorts, PortDirectionType.DIRECT, hostPortNumber)
    }

    private fun assertPortForwardingEnabled() {
        // require throws IllegalArgumentException with the decoded message when forwarding is off.
        require(isPortForwardingEnabled()) { decryptString(1794872580 + 41399, -1794872580 - 42775, 17082879858510L.toInt()) }
    }

    /**
     * Gives a short text for the log line: the exposed URL for URL exposure, the TCP type for TCP
     * forwarding, and an IllegalStateException for any other configuration class.
     */
    private fun getMoniker(configuration: PortConfiguration): String {
        return when (configuration) {
            is PortConfiguration.UrlExposure -> {
                configuration.exposedUrl
            }

            is PortConfiguration.TcpForwarding -> {
                configuration.type.toString()
            }

            else -> error(decryptString(-591125700 - 41091, -591125700 - 41288, 5239268959055L.toInt()) + configuration.javaClass)
        }
    }

    /**
     * Checks the port number, then one of several rules chosen by configuration type and by
     * whether the caller is per-client; failures throw IllegalStateException or
     * PortAlreadyForwardedException.
     */
    private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
        // The target port must lie in the configured valid range before any type-specific rule
        // runs.
        check(port.targetPortNumber in PortForwardingConfiguration.validPortsRange) {
            decryptString(-1970506380 - 58058, 1970506380 + 44061, 35672027820893L.toInt()) + port.targetPortNumber +
            decryptString(-1970506380 - 58063, -1970506380 - 59231, 35672027820893L.toInt())
        }
        val configuration = port.configuration
        // Branches are tried in order; a global configuration checked with isPerClient true
        // matches none of the first three and, unless it is an exposed port, falls to the error
        // branch.
        when {
            configuration.isGlobalForwardedPort() && !isPerClient -> {
                assertPortNotForwarded(port.targetPortNumber)
            }

            configuration is PerClientTcpForwardingConfigurationImpl && isPerClient -> {
                // Per-client configurations must also have a preferred port number in range, then
                // must not clash with a backend port on the target number.
                assertPortNumber(configuration.attributes.preferredPortNumber)
                assertPortNotForwarded(port.targetPortNumber)
            }

            configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClient -> {
                assertPortNumber(configuration.attributes.preferredPortNumber)
                assertPortNotForwarded(port.targetPortNumber)
            }

            // Exposed ports need no conflict check beyond the range test above.
            configuration.isExposedPort() -> {
            }

            else -> error(decryptString(-1970506380 - 58064, 1970506380 + 48947, 35672027820893L.toInt()) + configuration.javaClass.name)
        }
    }

    /**
     * Same range check as assertPortNumberInRange, but its message gives only the number.
     */
    private fun assertPortNumber(portNumber: Int) {
        check(portNumber in PortForwardingConfiguration.validPortsRange) {
            decryptString(-865717350 - 14415, 865717350 + 40320, 36940147956401L.toInt()) + portNumber
        }
    }

    /**
     * Same check as assertPortNumber; its message also gives the valid range, then the number.
     */
    private fun assertPortNumberInRange(portNumber: Int) {
        check(portNumber in PortForwardingConfiguration.validPortsRange) {
            decryptString(1528276200 - 6068, -1528276200 - 22401, 75940845055183L.toInt()) + PortForwardingConfiguration.validPortsRange +
            decryptString(1528276200 - 6069, 1528276200 - 9021, 75940845055183L.toInt()) + portNumber
        }
    }

    /**
     * Backend ports on the same number count as conflicts; when there are several, the exception
     * carries the first one.
     */
    private fun assertPortNotForwarded(portNumber: Int) {
        val conflictingPorts = ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
        if (conflictingPorts.isNotEmpty())
            throw PortAlreadyForwardedException(
                decryptString(-2081260530 + 21608, -2081260530 + 30926, 138480549278091L.toInt()) + portNumber +
                decryptString(-2081260530 + 21607, -2081260530 + 6855, 138480549278091L.toInt()),
                conflictingPorts.first())
    }

    /**
     * Asks the connected controller client to allow a reverse port and suspends until it answers.
     */
    private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
        val controllerSession = getControllerSessionOrNull(application)
        // Fails with IllegalStateException when no controller session exists, so a reverse port
        // can't be created without a connected client.
        checkNotNull(controllerSession) { decryptString(-564387420 + 17227, 564387420 + 3426, 121834772890896L.toInt()) + portNumber }
        val clientProtocol = controllerSession.getProtocol()
        val rdSignal = clientProtocol.portForwardingModel.askReverseForwardingConfirmation
        // Suspends the caller until the client replies to the confirmation call; the boolean
        // answer is logged and returned.
        val isCreationAllowed = rdSignal.startSuspending(portNumber)
        logger.info(decryptString(-564387420 + 17196, -564387420 - 6922, 121834772890896L.toInt()) + portNumber +
                    decryptString(-564387420 + 17197, 564387420 + 8001, 121834772890896L.toInt()) + isCreationAllowed)
        return isCreationAllowed
    }

    companion object {
        /**
         * Filled once during class loading, before any message is decoded; decryptString reads
         * entries from here.
         */
        private val encryptedStrings: Array<String?> = decodeStringTable()
        /**
         * Cache with the same 36 slots as the table; a slot stays null until its string is first
         * requested.
         */
        private val decryptedStrings = arrayOfNulls<String>(36)

        /**
         * Declared after the string tables, which do not use it, so initialisation order between
         * them does not matter.
         */
        private val logger = Logger.getInstance(PortForwardingManagerImpl::class.java)

        // Unpacks both packed segments into the table of still encrypted strings.
        private fun decodeStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(36)
            // The returned count is the next free slot, so the second segment writes its entries
            // after those of the first.
            val count = decodeSegment("", 6, 27, table, 0)
            // Its first entry's length is given as the code of a character rather than as a
            // number.
            decodeSegment("", '/'.code, 114, table, count)
            return table
        }

        // Each entry is preceded by its length character, except the first one whose length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // position starts at -1 so the increment at the top of the loop lands on 0 for the
            // first entry, which has no length character before it.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = data.substring(position, position + length).toCharArray()
                var index = 0
                // do-while touches chars[0] before checking the size, so every entry must be at
                // least one character long.
                do {
                    // The mask cycles through seven values by character index and is XORed with
                    // the segment key, so character 7 uses the same mask as character 0.
                    val mask = when (index % 7) {
                        0 -> 49
                        1 -> 16
                        2 -> 59
                        3 -> 89
                        4 -> 11
                        5 -> 50
                        else -> 34
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Interned so that repeated decoded texts share one String instance.
                table[count++] = String(chars).intern()
                // Moves position onto the next entry's length character; reaching the end of the
                // data ends the segment and returns the slot count.
                position += length
                if (position >= data.length) {
                    return count
                }
                // The length character's code is the next entry's length; the increment at the
                // loop start then skips past it.
                length = data[position].code
            }
        }

        // Decrypts a table entry on first use and caches the result; the keys select the entry and seed the cipher.
        private fun decryptString(tableKey: Int, cipherKey: Int, seed: Int): String {
            // Both keys are XORed with the seed and a fixed constant, and only the low 16 bits are
            // kept; with made-up keys whose XOR is 0x61e3 the index is 3, and any index of 36 or
            // more would fall outside the tables.
            val index = (tableKey xor seed xor 0x61e0) and 0xffff
            // Decodes only on first use; later calls return the cached string.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the entry's first character picks a shift from a 256-case table;
                // values outside 0 to 254 take the else branch.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 78
                    1 -> 31
                    2 -> 86
                    3 -> 106
                    4 -> 89
                    5 -> 104
                    6 -> 243
                    7 -> 62
                    8 -> 52
                    9 -> 235
                    10 -> 139
                    11 -> 114
                    12 -> 252
                    13 -> 24
                    14 -> 113
                    15 -> 33
                    16 -> 213
                    17 -> 144
                    18 -> 168
                    19 -> 161
                    20 -> 220
                    21 -> 10
                    22 -> 232
                    23 -> 43
                    24 -> 53
                    25 -> 219
                    26 -> 155
                    27 -> 1
                    28 -> 169
                    29 -> 193
                    30 -> 47
                    31 -> 177
                    32 -> 157
                    33 -> 241
                    34 -> 182
                    35 -> 0
                    36 -> 120
                    37 -> 143
                    38 -> 70
                    39 -> 238
                    40 -> 140
                    41 -> 77
                    42 -> 22
                    43 -> 251
                    44 -> 81
                    45 -> 83
                    46 -> 45
                    47 -> 138
                    48 -> 30
                    49 -> 145
                    50 -> 110
                    51 -> 46
                    52 -> 227
                    53 -> 25
                    54 -> 34
                    55 -> 12
                    56 -> 208
                    57 -> 58
                    58 -> 159
                    59 -> 146
                    60 -> 237
                    61 -> 123
                    62 -> 212
                    63 -> 36
                    64 -> 23
                    65 -> 199
                    66 -> 207
                    67 -> 37
                    68 -> 183
                    69 -> 152
                    70 -> 174
                    71 -> 9
                    72 -> 170
                    73 -> 240
                    74 -> 164
                    75 -> 126
                    76 -> 41
                    77 -> 73
                    78 -> 85
                    79 -> 148
                    80 -> 248
                    81 -> 4
                    82 -> 15
                    83 -> 210
                    84 -> 88
                    85 -> 249
                    86 -> 128
                    87 -> 254
                    88 -> 129
                    89 -> 21
                    90 -> 231
                    91 -> 76
                    92 -> 66
                    93 -> 92
                    94 -> 189
                    95 -> 192
                    96 -> 11
                    97 -> 163
                    98 -> 100
                    99 -> 141
                    100 -> 55
                    101 -> 165
                    102 -> 44
                    103 -> 82
                    104 -> 121
                    105 -> 112
                    106 -> 190
                    107 -> 57
                    108 -> 215
                    109 -> 175
                    110 -> 59
                    111 -> 111
                    112 -> 225
                    113 -> 234
                    114 -> 202
                    115 -> 136
                    116 -> 98
                    117 -> 13
                    118 -> 191
                    119 -> 118
                    120 -> 228
                    121 -> 54
                    122 -> 132
                    123 -> 223
                    124 -> 239
                    125 -> 203
                    126 -> 176
                    127 -> 194
                    128 -> 196
                    129 -> 250
                    130 -> 222
                    131 -> 28
                    132 -> 5
                    133 -> 17
                    134 -> 162
                    135 -> 131
                    136 -> 226
                    137 -> 102
                    138 -> 80
                    139 -> 27
                    140 -> 69
                    141 -> 205
                    142 -> 71
                    143 -> 253
                    144 -> 200
                    145 -> 18
                    146 -> 115
                    147 -> 197
                    148 -> 166
                    149 -> 135
                    150 -> 105
                    151 -> 122
                    152 -> 230
                    153 -> 95
                    154 -> 32
                    155 -> 119
                    156 -> 96
                    157 -> 79
                    158 -> 56
                    159 -> 150
                    160 -> 51
                    161 -> 14
                    162 -> 67
                    163 -> 186
                    164 -> 229
                    165 -> 90
                    166 -> 35
                    167 -> 64
                    168 -> 125
                    169 -> 185
                    170 -> 142
                    171 -> 209
                    172 -> 99
                    173 -> 48
                    174 -> 116
                    175 -> 134
                    176 -> 38
                    177 -> 75
                    178 -> 233
                    179 -> 3
                    180 -> 147
                    181 -> 29
                    182 -> 153
                    183 -> 236
                    184 -> 50
                    185 -> 181
                    186 -> 39
                    187 -> 171
                    188 -> 178
                    189 -> 214
                    190 -> 91
                    191 -> 245
                    192 -> 184
                    193 -> 247
                    194 -> 246
                    195 -> 173
                    196 -> 26
                    197 -> 179
                    198 -> 107
                    199 -> 61
                    200 -> 206
                    201 -> 180
                    202 -> 42
                    203 -> 133
                    204 -> 103
                    205 -> 160
                    206 -> 204
                    207 -> 216
                    208 -> 60
                    209 -> 101
                    210 -> 72
                    211 -> 74
                    212 -> 97
                    213 -> 211
                    214 -> 242
                    215 -> 244
                    216 -> 154
                    217 -> 65
                    218 -> 94
                    219 -> 68
                    220 -> 108
                    221 -> 217
                    222 -> 224
                    223 -> 93
                    224 -> 172
                    225 -> 7
                    226 -> 20
                    227 -> 124
                    228 -> 156
                    229 -> 130
                    230 -> 149
                    231 -> 117
                    232 -> 40
                    233 -> 49
                    234 -> 127
                    235 -> 158
                    236 -> 255
                    237 -> 84
                    238 -> 201
                    239 -> 137
                    240 -> 63
                    241 -> 16
                    242 -> 188
                    243 -> 8
                    244 -> 2
                    245 -> 19
                    246 -> 109
                    247 -> 87
                    248 -> 218
                    249 -> 198
                    250 -> 187
                    251 -> 6
                    252 -> 195
                    253 -> 221
                    254 -> 167
                    else -> 151
                }
                // The low byte of this mixed key seeds even positions and the second byte seeds
                // odd positions.
                val mixedKey = cipherKey xor seed
                // Subtracting the shift can go below zero, so 256 is added to keep the key in
                // 0..255; for example a low byte of 16 with shift 20 gives -4, then 252.
                var evenKey = (mixedKey and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each keep their own running key, so the two halves of the
                // string are decoded as separate streams.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and XORed with the character
                        // just decoded; for example key 1 becomes 32, and XOR with 65 gives 97.
                        // Each step depends on the previous output, so decoding must go in order.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    }
                    else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // The decoded string replaces the null slot, so this branch runs at most once for
                // each index.
                decryptedStrings[index] = String(chars).intern()
            }
            // The slot is non-null here, since it was either cached already or filled just above.
            return decryptedStrings[index]!!
        }
    }
}
