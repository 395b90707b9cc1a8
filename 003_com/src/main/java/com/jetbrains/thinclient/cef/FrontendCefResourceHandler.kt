/*
 * Serves a browser resource request by forwarding it over an RD model and streaming the answer
 * back to CEF. processRequest starts a remote task whose result becomes responseModel, and
 * getResponseHeaders copies that model into the CEF response. readResponse then hands out bytes
 * from one ByteBuffer, refilling it through responseModel.nextDataChunk whenever it runs dry,
 * until a short chunk marks the end. Every remote task is bound to one LifetimeDefinition that
 * cancel terminates, and results arrive on callbackScheduler before the CEF callback is resumed or
 * cancelled.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefResourceRequest
import com.jetbrains.rd.ide.model.RdCefResponse
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.string.printToString
import org.cef.callback.CefCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.nio.ByteBuffer

private val LOG = Logger.getInstance(FrontendCefResourceHandler::class.java)

internal class FrontendCefResourceHandler(
    private val browserId: Int,
    private val model: RdCefBrowser,
    private val frame: RdCefFrame?,
    private val requestId: Long,
    private val callbackScheduler: IScheduler,
) : CefResourceHandler {
    // Holds a lazily decoded string table shared by all instances; log messages and the registry
    // key are read from it by index.
    companion object {
        /**
         * Raw entries as filled by init, indexed the same way as decryptedStrings.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of decoded entries; a null slot means the entry has not been decoded yet.
         */
        private val decryptedStrings: Array<String?>

        init {
            // Both unpack calls write into the same 31 slots, the second starting at the count
            // returned by the first, so their entries sit back to back.
            val strings = arrayOfNulls<String>(31)
            val count = unpackStrings("", 5, 50, strings, 0)
            unpackStrings("", 2, 38, strings, count)
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(31)
        }

        // Splits a packed blob into segments: the first length is given, every later segment is preceded by its length char
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Returns the index after the last entry written, which lets a second call continue
            // from there.
            var count = start
            var pos = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(pos, pos + length).toCharArray()
                var j = 0
                do {
                    // The mask cycles with period 7 by character position within the segment, so
                    // the effective key for a char is key xor mask; for example position 8 uses
                    // mask 65.
                    val mask = when (j % 7) {
                        0 -> 118
                        1 -> 65
                        2 -> 25
                        3 -> 52
                        4 -> 127
                        5 -> 52
                        else -> 71
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // Interning makes equal decoded entries share one String instance.
                target[count++] = String(chars).intern()
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                // The length of the next segment is the code of the char right after the previous
                // one, so a segment can be at most 65535 chars long.
                length = packed[pos].code
                pos++
            }
        }

        // Decodes an entry of the string table once and caches the result
        private fun decryptString(id: Int, keySeed: Int, mask: Int): String {
            // The slot is id xor mask xor 0x36d, cut to 16 bits; callers must pass values that
            // land inside the 31-slot arrays.
            val index = (id xor mask xor 0x36d) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The first char's low byte selects a shift from this 256-entry table; that shift
                // is subtracted from both starting keys below.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 34
                    1 -> 197
                    2 -> 45
                    3 -> 166
                    4 -> 223
                    5 -> 165
                    6 -> 89
                    7 -> 132
                    8 -> 51
                    9 -> 227
                    10 -> 137
                    11 -> 219
                    12 -> 77
                    13 -> 129
                    14 -> 94
                    15 -> 133
                    16 -> 154
                    17 -> 17
                    18 -> 92
                    19 -> 188
                    20 -> 136
                    21 -> 161
                    22 -> 64
                    23 -> 100
                    24 -> 71
                    25 -> 151
                    26 -> 85
                    27 -> 65
                    28 -> 204
                    29 -> 93
                    30 -> 124
                    31 -> 214
                    32 -> 73
                    33 -> 23
                    34 -> 125
                    35 -> 205
                    36 -> 158
                    37 -> 178
                    38 -> 234
                    39 -> 110
                    40 -> 134
                    41 -> 50
                    42 -> 217
                    43 -> 66
                    44 -> 88
                    45 -> 42
                    46 -> 135
                    47 -> 40
                    48 -> 213
                    49 -> 175
                    50 -> 62
                    51 -> 244
                    52 -> 82
                    53 -> 127
                    54 -> 237
                    55 -> 145
                    56 -> 187
                    57 -> 41
                    58 -> 141
                    59 -> 209
                    60 -> 128
                    61 -> 181
                    62 -> 142
                    63 -> 252
                    64 -> 149
                    65 -> 247
                    66 -> 36
                    67 -> 126
                    68 -> 81
                    69 -> 103
                    70 -> 225
                    71 -> 215
                    72 -> 172
                    73 -> 49
                    74 -> 14
                    75 -> 68
                    76 -> 59
                    77 -> 157
                    78 -> 224
                    79 -> 207
                    80 -> 174
                    81 -> 169
                    82 -> 20
                    83 -> 74
                    84 -> 200
                    85 -> 67
                    86 -> 47
                    87 -> 248
                    88 -> 75
                    89 -> 232
                    90 -> 198
                    91 -> 210
                    92 -> 26
                    93 -> 173
                    94 -> 13
                    95 -> 114
                    96 -> 99
                    97 -> 190
                    98 -> 191
                    99 -> 109
                    100 -> 194
                    101 -> 233
                    102 -> 222
                    103 -> 9
                    104 -> 55
                    105 -> 236
                    106 -> 95
                    107 -> 86
                    108 -> 33
                    109 -> 183
                    110 -> 140
                    111 -> 54
                    112 -> 189
                    113 -> 185
                    114 -> 254
                    115 -> 90
                    116 -> 107
                    117 -> 79
                    118 -> 91
                    119 -> 199
                    120 -> 108
                    121 -> 196
                    122 -> 19
                    123 -> 113
                    124 -> 221
                    125 -> 160
                    126 -> 28
                    127 -> 69
                    128 -> 147
                    129 -> 250
                    130 -> 211
                    131 -> 63
                    132 -> 106
                    133 -> 0
                    134 -> 184
                    135 -> 239
                    136 -> 24
                    137 -> 249
                    138 -> 83
                    139 -> 176
                    140 -> 16
                    141 -> 203
                    142 -> 18
                    143 -> 155
                    144 -> 31
                    145 -> 255
                    146 -> 118
                    147 -> 170
                    148 -> 7
                    149 -> 105
                    150 -> 156
                    151 -> 144
                    152 -> 171
                    153 -> 150
                    154 -> 238
                    155 -> 206
                    156 -> 201
                    157 -> 146
                    158 -> 6
                    159 -> 119
                    160 -> 27
                    161 -> 253
                    162 -> 57
                    163 -> 143
                    164 -> 226
                    165 -> 56
                    166 -> 251
                    167 -> 52
                    168 -> 70
                    169 -> 229
                    170 -> 235
                    171 -> 241
                    172 -> 61
                    173 -> 4
                    174 -> 76
                    175 -> 58
                    176 -> 216
                    177 -> 32
                    178 -> 245
                    179 -> 153
                    180 -> 97
                    181 -> 104
                    182 -> 117
                    183 -> 159
                    184 -> 60
                    185 -> 152
                    186 -> 96
                    187 -> 116
                    188 -> 5
                    189 -> 80
                    190 -> 111
                    191 -> 202
                    192 -> 46
                    193 -> 231
                    194 -> 122
                    195 -> 22
                    196 -> 43
                    197 -> 48
                    198 -> 30
                    199 -> 218
                    200 -> 10
                    201 -> 102
                    202 -> 25
                    203 -> 1
                    204 -> 112
                    205 -> 163
                    206 -> 29
                    207 -> 8
                    208 -> 39
                    209 -> 240
                    210 -> 21
                    211 -> 192
                    212 -> 186
                    213 -> 180
                    214 -> 193
                    215 -> 78
                    216 -> 130
                    217 -> 101
                    218 -> 195
                    219 -> 212
                    220 -> 11
                    221 -> 72
                    222 -> 139
                    223 -> 123
                    224 -> 37
                    225 -> 177
                    226 -> 167
                    227 -> 84
                    228 -> 208
                    229 -> 98
                    230 -> 179
                    231 -> 243
                    232 -> 87
                    233 -> 164
                    234 -> 115
                    235 -> 35
                    236 -> 131
                    237 -> 38
                    238 -> 242
                    239 -> 228
                    240 -> 230
                    241 -> 148
                    242 -> 2
                    243 -> 121
                    244 -> 3
                    245 -> 53
                    246 -> 182
                    247 -> 162
                    248 -> 12
                    249 -> 246
                    250 -> 138
                    251 -> 220
                    252 -> 44
                    253 -> 168
                    254 -> 120
                    else -> 15
                }
                // Two starting keys come from keySeed xor mask: the low byte feeds even positions
                // and the second byte feeds odd positions.
                val mixed = keySeed xor mask
                var evenKey = (mixed and 0xff) - shift
                // Wraps the difference back into 0..255; for example a low byte of 16 with shift
                // 34 gives -18, which becomes 238.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // After each char is decoded, its key is rotated right by 3 within 8 bits and
                // xored with the decoded char; for example key 1 becomes 32 before the xor. Each
                // output therefore depends on every earlier char of the same parity.
                for (i in chars.indices) {
                    val c = chars[i]
                    if (i % 2 == 0) {
                        chars[i] = (c.code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stored once per slot, so later calls with the same index skip decoding.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    // Scopes every remote task started by this handler; cancel terminates it.
    private val lifetime = LifetimeDefinition()

    // Set only when the resource request task succeeds; getResponseHeaders and readResponse read
    // it, so they depend on processRequest having succeeded first.
    private lateinit var responseModel: RdCefResponse

    // The registry value is given in KiB, with 16 as the default and 1 and 1024 as the bounds, so
    // the default buffer is 16 * 1024 = 16384 bytes.
    private val packetSize =
        Registry.intValue(decryptString(1233499770 - 27302, -1233499770 - -31371, 96539213383867L.toInt()), 16, 1, 1024) * 1024 // registry value in KiB

    // Flipping a fresh buffer sets its limit to 0, so remaining() starts at 0 and the first
    // readResponse call fetches a chunk.
    private val buffer = ByteBuffer.allocate(packetSize).flip()

    // Becomes true once a fetched chunk fails to fill the buffer, meaning the remote side has no
    // more data.
    private var eof = false

    // Returning true tells CEF that the request is handled asynchronously; the callback passed in
    // is resumed or cancelled later from the task result.
    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        log { decryptString(456385740 - 22232, -456385740 - 1313, 127492265578121L.toInt()) + request }

        // Pairs the converted CEF request with the frame, which may be null.
        val requestModel = RdCefResourceRequest(request.toModel(), frame)

        // The result handler runs on callbackScheduler, and it is only bound for as long as
        // lifetime lives.
        model.resourceRequest.startAndAdviseOn(lifetime, callbackScheduler, requestModel) { result ->
            when (result) {
                is RdTaskResult.Success -> {
                    this.responseModel = result.value
                    log {
                        decryptString(544464780 + (-9153).toChar().code, -544464780 + -(-19767).toChar().code,
                            136559029696695L.toInt()) + this.responseModel.printToString()
                    }
                    // A negative status from the remote side means the request is to be aborted
                    // instead of answered.
                    if (responseModel.status < 0) {
                        callback.cancel()
                    } else {
                        callback.Continue()
                    }
                }
                is RdTaskResult.Cancelled -> {
                    log { decryptString(678680460 + 27093, 678680460 + (-22578).toChar().code, 78237802971678L.toInt()) }
                    // Cancellation and fault both abort the CEF request without setting
                    // responseModel.
                    callback.cancel()
                }
                is RdTaskResult.Fault -> {
                    log {
                        decryptString(1816368060 - (-17496).toChar().code, -1816368060 - -(-4884).toChar().code,
                            46215664425834L.toInt())
                    }
                    callback.cancel()
                }
            }
        }

        return true
    }

    // Copies the remote response into CEF's objects; the length and redirect URL are returned
    // through the two refs.
    override fun getResponseHeaders(response: CefResponse, responseLengthRef: IntRef, redirectUrlRef: StringRef) {
        log { decryptString(2049934800 + 12068, -2049934800 - 25774, 138480385505164L.toInt()) }
        // The numeric error code is mapped to CEF's ErrorCode enum by findByCode.
        response.error = CefLoadHandler.ErrorCode.findByCode(responseModel.errorCode)
        response.status = responseModel.status
        response.statusText = responseModel.statusText
        response.mimeType = responseModel.mimeType
        // associate keeps the last value when header names repeat, so duplicate headers collapse
        // to a single entry.
        response.setHeaderMap(responseModel.headers.associate { it.name to it.value })
        responseLengthRef.set(responseModel.length)
        redirectUrlRef.set(responseModel.redirectUrl)
    }

    // Each call either serves buffered bytes at once, reports the end, or starts fetching the next
    // chunk and waits for the callback.
    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val remaining = buffer.remaining()
        if (remaining > 0) {
            // Copies no more than CEF asked for; for example with 16384 bytes buffered and
            // bytesToRead 4096, four calls drain the buffer.
            val len = bytesToRead.coerceAtMost(remaining)
            // Relative bulk get, which copies len bytes into dataOut from index 0 and advances the
            // buffer position.
            buffer[dataOut, 0, len]
            bytesRead.set(len)
            log {
                decryptString(738448380 - 17557, 738448380 - 10734, 49955503049756L.toInt()) + len +
                    decryptString(738448380 - 17558, 738448380 - 12042, 49955503049756L.toInt())
            }
            return true
        }

        // Zero bytes is reported both at the end and while a fetch is pending, and the return
        // value tells the two apart.
        bytesRead.set(0)

        // Returning false with zero bytes read signals to CEF that the response is complete.
        if (eof) {
            log { decryptString(-381413700 - 16976, -381413700 - 30470, 1434137646873L.toInt()) }
            return false
        }

        // Resets position and limit so the next chunk is written from the start of the whole
        // buffer.
        buffer.clear()
        log { decryptString(176813430 - 9916, 176813430 - 9689, 57368054975950L.toInt()) }
        // Asks for at most the buffer's capacity, so a full chunk fills the buffer exactly.
        responseModel.nextDataChunk.startAndAdviseOn(lifetime, callbackScheduler, buffer.capacity()) { result ->
            when (result) {
                is RdTaskResult.Success -> {
                    buffer.put(result.value)
                    // A chunk shorter than the capacity leaves room in the buffer and sets eof;
                    // for example 5000 bytes into 16384 leaves 11384 bytes free. A chunk of
                    // exactly 16384 keeps eof false, so the next empty chunk is what ends the
                    // stream.
                    eof = buffer.hasRemaining()
                    // Switches the buffer from writing to reading, so remaining() equals the chunk
                    // size on the next readResponse call.
                    buffer.flip()

                    log { decryptString(1505076810 - 3116, -1505076810 - 1595, 82125574740329L.toInt()) + eof + "" }
                    // Resumes CEF, which calls readResponse again and now finds data, or after an
                    // empty final chunk finds eof set.
                    callback.Continue()
                }
                is RdTaskResult.Cancelled -> {
                    log {
                        decryptString(1397861550 + (-1599).toChar().code, -1397992620 - -(-6819).toChar().code,
                            72135373661465L.toInt())
                    }
                    // A cancelled or failed chunk aborts the whole response.
                    callback.cancel()
                }
                is RdTaskResult.Fault -> {
                    log {
                        decryptString(316009770 - (-17032).toChar().code, 316009770 - (-30712).toChar().code,
                            20860972117187L.toInt())
                    }
                    callback.cancel()
                }
            }
        }

        // True with zero bytes read tells CEF to wait for callback.Continue or callback.cancel.
        return true
    }

    // Terminating the lifetime unbinds the result handlers of any pending resource or chunk task,
    // so they no longer touch the CEF callbacks.
    override fun cancel() {
        log {
            decryptString(509338020 + (-14563).toChar().code, -509338020 + -(-653).toChar().code,
                88983641828274L.toInt())
        }
        lifetime.terminate()
    }


    // Takes a provider so the message is only built when debug logging is on.
    private fun log(messageProvider: () -> String) {
        // Each debug line is prefixed with the browser and request ids, so output from handlers
        // running at the same time can be told apart.
        if (LOG.isDebugEnabled) {
            val message = messageProvider()
            LOG.debug(
                decryptString(-375384480 - -(-3159).toChar().code, -375384480 - -(-4647).toChar().code,
                    131610307529065L.toInt()) + browserId +
                    decryptString(-375384480 - -(-3158).toChar().code, -375253410 + -(-520).toChar().code,
                        131610307529065L.toInt()) + requestId +
                    decryptString(-375384480 - -(-3157).toChar().code, 375253410 + (-23845).toChar().code,
                        131610307529065L.toInt()) + message
            )
        }
    }
}
