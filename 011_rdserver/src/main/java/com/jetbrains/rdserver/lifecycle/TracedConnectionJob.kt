/*
 * Runs one traced attempt to get connection settings within a time limit and, if they arrive,
 * passes them to a connector. run first emits a marker span and then opens a main span and makes
 * it current. Inside that span it derives a nested lifetime and waits for a TimeoutAction to yield
 * a configuration. A missing result is logged as a warning, and a present one goes to
 * connectorRef.connect. Span names and log text come from the companion's decode, which reads a
 * table unpacked once by the companion's init and caches each resolved entry.
 */
package com.jetbrains.rdserver.lifecycle

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime

import io.opentelemetry.api.trace.StatusCode

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * connectionOptions reaches only the timed step, and transportType and sessionName appear only in
 * the warning text.
 */
internal class TracedConnectionJob (private val parentLifetime: Lifetime,
                           private val transportType: TransportType,
                           private val sessionName: String,
                           private val connectorRef: Connector,
                           private val enabled: Boolean,
                           private val connectionOptions: com.intellij.platform.split.connection.O.t.v.t) {

    /**
     * Returns after the timed step and, when a configuration is produced, after connect returns;
     * cancellation of the calling coroutine surfaces as CancellationException.
     */
    suspend fun run() {
        val tracer = TelemetryManager.getTracer(RDCT)
        // One base name serves both the marker span, which adds a suffix, and the main span, so
        // both share a prefix in traces.
        val spanName = decode(1026985622, 1027000541, STRING_KEY.toInt())
        // Started and ended at once, so it marks only a point in time before the main work and is
        // never made current.
        tracer.spanBuilder(spanName + decode(1026985623, -1027007246, STRING_KEY.toInt())).startSpan().end()

        val span = tracer.spanBuilder(spanName).startSpan()
        try {
            // use closes the scope at the end of this block, so the previous context is restored
            // before the finally block ends the span.
            span.makeCurrent().use {
                // Because it is nested under parentLifetime, it terminates when the parent does;
                // it goes only to TimeoutAction, while connect receives parentLifetime itself.
                val lifetimeDef = parentLifetime.createNested()
                // The limit is fetched on every run call rather than stored in the object.
                val timeout: Duration = com.intellij.platform.split.connection.v.v.s.f.n().O()

                // withTimeoutOrNull cancels the TimeoutAction block once the timeout elapses and
                // yields null; a block that finishes in time returns its own result.
                val connectionConfig = withTimeoutOrNull(timeout, TimeoutAction(connectionOptions, lifetimeDef))

                // Null covers both an elapsed timeout and a block that returned null; either way
                // no connection is attempted and the span is not marked as an error.
                if (connectionConfig == null) {
                    Log.getLogger().warn(
                        decode(1026985618, 1027005010, STRING_KEY.toInt()) + transportType +
                            decode(1026985619, -1026984597, STRING_KEY.toInt()) + sessionName +
                            decode(1026985616, 1027002951, STRING_KEY.toInt())
                    )
                } else {
                    connectorRef.connect(parentLifetime, connectionConfig, EdtScheduler, enabled)
                }
            }
        } catch (e: CancellationException) {
            // This clause comes before the generic handler, so a cancelled attempt leaves the span
            // status unset rather than ERROR.
            throw e
        } catch (e: Throwable) {
            // Any other failure, whether from the timed step or from connect, marks the span as
            // failed and is rethrown unchanged.
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            // Runs on success, on the null path, on cancellation and on failure, so each run call
            // ends the main span once.
            span.end()
        }
    }

    companion object {
        /**
         * Every call site passes STRING_KEY.toInt(), so only its lower 32 bits reach decode.
         */
        private const val STRING_KEY = 28667879699535L

        /**
         * Filled by init with the unpacked entries, which decode then indexes by slot.
         */
        private lateinit var encodedStrings: Array<String?>
        /**
         * Has the same size and indexing as encodedStrings; a null entry means its slot has not
         * been resolved yet.
         */
        private lateinit var decodedStrings: Array<String?>

        // Unpacks the table of encoded string constants from two length-prefixed blocks.
        init {
            // There are eight slots across both blocks, and count is the next free slot.
            val strings = arrayOfNulls<String>(8)
            var count = 0
            var string = ""
            var length = string.length
            // Gives the length of the first chunk, which has no length character before it; every
            // later length is read from the character that follows the previous chunk.
            var charcode = '!'.code
            // This is the XOR base for the first block, and combined with the per-position value n
            // it forms each character's mask.
            var mask = 94
            var secondBlock = false
            // Starts at -1 because the loop increments index before slicing, so the first chunk
            // begins at 0.
            var index = -1
            while (true) {
                // This step moves past the length character just read. For example, after a
                // 33-character first chunk index is 33, the length is read there, and the next
                // chunk spans from 34.
                index++
                val charArray = string.substring(index, index + charcode).toCharArray()
                var position = 0
                do {
                    // The value cycles with period seven by position and restarts at zero for each
                    // chunk.
                    val n = when (position % 7) {
                        0 -> 77
                        1 -> 70
                        2 -> 45
                        3 -> 77
                        4 -> 36
                        5 -> 80
                        else -> 53
                    }
                    // XOR with (mask xor n) is its own inverse, so applying the same mask again
                    // restores the packed character.
                    charArray[position] = (charArray[position].code xor (mask xor n)).toChar()
                    position++
                } while (position < charArray.size)
                strings[count++] = String(charArray).intern()
                index += charcode
                // Another chunk follows only while the next length position lies inside the
                // current block.
                if (index < length) {
                    charcode = string[index].code
                    continue
                }
                // After the second block the table is complete; otherwise the assignments below
                // switch to the second block.
                if (secondBlock) break
                string = ""
                length = string.length
                // The second block has its own first-chunk length and mask, and index is reset so
                // its first chunk also starts at 0.
                charcode = 20
                mask = 17
                secondBlock = true
                index = -1
            }
            // Both arrays are assigned only after both blocks are unpacked.
            encodedStrings = strings
            decodedStrings = arrayOfNulls(8)
        }

        // Resolves an encoded string constant and caches the result.
        private fun decode(id: Int, salt: Int, key: Int): String {
            // Only the lower 16 bits of the mixed id choose the slot, and that slot must fall
            // within the eight-entry arrays.
            val slot = (id xor key xor 0xffffbad9.toInt()) and 0xffff
            // Work happens only on the first request for a slot, and later calls return the cached
            // string.
            if (decodedStrings[slot] == null) {
                val charArray = encodedStrings[slot]!!.toCharArray()
                // The low byte of the entry's first character picks the seed from a 256-case
                // table, and each case gives a value from 0 to 255.
                val seed = when (charArray[0].code and 0xff) {
                    0 -> 6
                    1 -> 168
                    2 -> 19
                    3 -> 161
                    4 -> 41
                    5 -> 179
                    6 -> 2
                    7 -> 124
                    8 -> 34
                    9 -> 64
                    10 -> 225
                    11 -> 178
                    12 -> 88
                    13 -> 96
                    14 -> 239
                    15 -> 21
                    16 -> 253
                    17 -> 46
                    18 -> 77
                    19 -> 250
                    20 -> 79
                    21 -> 155
                    22 -> 141
                    23 -> 187
                    24 -> 200
                    25 -> 150
                    26 -> 50
                    27 -> 101
                    28 -> 45
                    29 -> 123
                    30 -> 29
                    31 -> 0
                    32 -> 40
                    33 -> 20
                    34 -> 235
                    35 -> 51
                    36 -> 93
                    37 -> 173
                    38 -> 9
                    39 -> 18
                    40 -> 11
                    41 -> 246
                    42 -> 232
                    43 -> 23
                    44 -> 254
                    45 -> 26
                    46 -> 74
                    47 -> 58
                    48 -> 202
                    49 -> 31
                    50 -> 16
                    51 -> 62
                    52 -> 195
                    53 -> 238
                    54 -> 139
                    55 -> 120
                    56 -> 128
                    57 -> 209
                    58 -> 146
                    59 -> 169
                    60 -> 121
                    61 -> 94
                    62 -> 221
                    63 -> 163
                    64 -> 220
                    65 -> 243
                    66 -> 143
                    67 -> 218
                    68 -> 134
                    69 -> 226
                    70 -> 48
                    71 -> 130
                    72 -> 39
                    73 -> 113
                    74 -> 196
                    75 -> 97
                    76 -> 60
                    77 -> 53
                    78 -> 111
                    79 -> 233
                    80 -> 189
                    81 -> 147
                    82 -> 72
                    83 -> 148
                    84 -> 49
                    85 -> 92
                    86 -> 114
                    87 -> 170
                    88 -> 214
                    89 -> 244
                    90 -> 177
                    91 -> 228
                    92 -> 103
                    93 -> 86
                    94 -> 61
                    95 -> 66
                    96 -> 44
                    97 -> 68
                    98 -> 131
                    99 -> 106
                    100 -> 22
                    101 -> 171
                    102 -> 252
                    103 -> 248
                    104 -> 166
                    105 -> 194
                    106 -> 152
                    107 -> 213
                    108 -> 185
                    109 -> 80
                    110 -> 144
                    111 -> 198
                    112 -> 63
                    113 -> 126
                    114 -> 245
                    115 -> 153
                    116 -> 193
                    117 -> 251
                    118 -> 174
                    119 -> 154
                    120 -> 5
                    121 -> 145
                    122 -> 180
                    123 -> 65
                    124 -> 197
                    125 -> 13
                    126 -> 133
                    127 -> 81
                    128 -> 35
                    129 -> 109
                    130 -> 181
                    131 -> 57
                    132 -> 137
                    133 -> 108
                    134 -> 149
                    135 -> 73
                    136 -> 192
                    137 -> 78
                    138 -> 129
                    139 -> 119
                    140 -> 47
                    141 -> 231
                    142 -> 207
                    143 -> 217
                    144 -> 89
                    145 -> 227
                    146 -> 211
                    147 -> 95
                    148 -> 112
                    149 -> 183
                    150 -> 206
                    151 -> 135
                    152 -> 219
                    153 -> 83
                    154 -> 4
                    155 -> 230
                    156 -> 242
                    157 -> 1
                    158 -> 190
                    159 -> 98
                    160 -> 158
                    161 -> 162
                    162 -> 237
                    163 -> 191
                    164 -> 56
                    165 -> 54
                    166 -> 100
                    167 -> 172
                    168 -> 90
                    169 -> 234
                    170 -> 76
                    171 -> 69
                    172 -> 37
                    173 -> 127
                    174 -> 71
                    175 -> 175
                    176 -> 67
                    177 -> 224
                    178 -> 132
                    179 -> 8
                    180 -> 110
                    181 -> 176
                    182 -> 105
                    183 -> 107
                    184 -> 188
                    185 -> 82
                    186 -> 140
                    187 -> 223
                    188 -> 136
                    189 -> 247
                    190 -> 199
                    191 -> 52
                    192 -> 85
                    193 -> 167
                    194 -> 115
                    195 -> 212
                    196 -> 240
                    197 -> 28
                    198 -> 12
                    199 -> 24
                    200 -> 138
                    201 -> 157
                    202 -> 59
                    203 -> 17
                    204 -> 164
                    205 -> 182
                    206 -> 42
                    207 -> 87
                    208 -> 14
                    209 -> 241
                    210 -> 204
                    211 -> 102
                    212 -> 249
                    213 -> 255
                    214 -> 118
                    215 -> 203
                    216 -> 184
                    217 -> 117
                    218 -> 27
                    219 -> 116
                    220 -> 70
                    221 -> 122
                    222 -> 10
                    223 -> 160
                    224 -> 208
                    225 -> 91
                    226 -> 165
                    227 -> 55
                    228 -> 151
                    229 -> 15
                    230 -> 125
                    231 -> 156
                    232 -> 216
                    233 -> 159
                    234 -> 99
                    235 -> 236
                    236 -> 43
                    237 -> 75
                    238 -> 210
                    239 -> 7
                    240 -> 222
                    241 -> 201
                    242 -> 104
                    243 -> 36
                    244 -> 25
                    245 -> 38
                    246 -> 33
                    247 -> 3
                    248 -> 229
                    249 -> 30
                    250 -> 32
                    251 -> 215
                    252 -> 84
                    253 -> 205
                    254 -> 186
                    else -> 142
                }
                // The low byte of mixed starts the key for even positions, and its second byte
                // starts the key for odd positions.
                val mixed = salt xor key
                // Subtraction wraps modulo 256 by adding 256 when the result is negative; for
                // example, a low byte of 10 with seed 40 gives -30, which becomes 226.
                var evenKey = (mixed and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use two independent rolling keys, and each key changes
                // after every character it transforms.
                for (i in charArray.indices) {
                    if (i % 2 == 0) {
                        charArray[i] = (charArray[i].code xor evenKey).toChar()
                        // The key is rotated right three bits within a byte and then mixed with
                        // the character just produced; for example, key 9 rotates to 33. Because
                        // each new key depends on the output, characters must be processed in
                        // order.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[i].code) and 0xff
                    } else {
                        charArray[i] = (charArray[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[i].code) and 0xff
                    }
                }
                // The string is interned before caching, so every call for this slot returns the
                // same instance.
                decodedStrings[slot] = String(charArray).intern()
            }
            // This is non-null because the branch above fills an empty slot before this read.
            return decodedStrings[slot]!!
        }
    }
}
