/*
 * Runs one connection's frame-forwarding loop and then shuts the connection down. The loop in run
 * reads frames from the FrameChannel and passes each one to its sendFrame. It stops when the
 * coroutine scope goes inactive, the underlying channel is closed, a read returns null, or any
 * Throwable is thrown. The listed interruption, cancellation and closed-channel exceptions only
 * produce an info log, while any other Throwable may be passed on through sendError. However the
 * loop ends, run then closes the input channel, the outgoing channel and the errors channel in
 * that order, each in its own try block. Every log and match text comes from decodeString, which
 * reads per-slot strings that the companion's init prepares once.
 */
package com.intellij.platform.split.connection.io.channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Keeps no state of its own beyond the FrameChannel reference; run works entirely through that
 * object's name, channel, readFrameOf, sendFrame, sendError, outgoing and errors members and the
 * shared FrameChannel.logger.
 */
internal class ConnectionShutdown(private val frameChannel: FrameChannel) {

    /**
     * Returns normally once the loop has ended and all three closes have been attempted. The scope
     * is only checked through isActive, so cancellation is noticed between frames, or earlier when
     * a call inside the loop throws CancellationException.
     */
    suspend fun run(scope: CoroutineScope) {
        // Every log line in this method starts with the channel name, followed by a fixed text
        // from decodeString, so lines from several connections can be told apart.
        FrameChannel.logger.info(frameChannel.name + decodeString(382420427,-382432993,-382403592) )
        // Every Throwable raised inside this block is caught by one of the handlers below, so
        // control always reaches the close steps afterwards unless a handler itself throws.
        try {
            // Checked before each read, so once the scope is inactive no further frame is read,
            // and the channels are still closed below.
            while (scope.isActive) {
                // Stops before calling readFrameOf when the channel is no longer open, so a
                // channel closed elsewhere ends the loop without another read attempt.
                if (!frameChannel.channel.isOpen) break
                // One frame per iteration; the next read starts only after the previous frame has
                // been handed to sendFrame.
                val frame = frameChannel.readFrameOf()
                // A null frame is the only way the read ends the loop without an exception; it is
                // logged and the loop exits to the shutdown steps.
                if (frame == null) {
                    FrameChannel.logger.info(frameChannel.name + decodeString(382420426,-382413269,-382403592) )
                    break
                }
                // Frames are forwarded in the order they were read, one at a time, with no
                // buffering in this class.
                frameChannel.sendFrame(frame)
            }
        }
        catch (_: CancellationException) {
            // kotlinx coroutines cancellation uses this java.util.concurrent class, so coroutine
            // cancellation lands here. It is logged and not rethrown, and run goes on to close the
            // channels.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420425,-382408168,-382403592) )
        }
        catch (_: ClosedByInterruptException) {
            // ClosedByInterruptException is a subclass of ClosedChannelException, so this handler
            // has to stay above the ClosedChannelException one to get its own log line.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420424,382410514,-382403592) )
        }
        catch (_: InterruptedException) {
            // Thread interruption is handled like the other expected endings: one info line, no
            // sendError, and then the close steps.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420431,382415131,-382403592) )
        }
        catch (_: ClosedChannelException) {
            // Any other closed-channel case ends the loop with an info log only.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420430,-382433118,-382403592) )
        }
        catch (_: NeedsReadException) {
            // A NeedsReadException from the tlschannel library that reaches this point also counts
            // as an expected ending and is not reported through sendError.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420429,382432958,-382403592) )
        }
        catch (e: Throwable) {
            // Everything not matched above is first logged at info with its message appended; a
            // null message is appended as the text null.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420428,-382420662,-382403592) + e.message)
            // A null message makes the elvis operator yield true, so such throwables take the
            // empty branch just like messages that contain the decoded text. Only a non-null
            // message without that text is reported further.
            if (e.message?.contains(decodeString(382420419,-382417285,-382403592) ) ?: true) {
                // nothing more is done for a null message or one containing this text
            }
            else {
                // Only throwables that are not IOExceptions get an error-level log with the stack
                // trace. IOExceptions skip it but still get the info line and reach sendError.
                if (e !is IOException) {
                    FrameChannel.logger.error(frameChannel.name + decodeString(382420418,-382418799,-382403592) + e.message, e)
                }
                FrameChannel.logger.info(frameChannel.name + decodeString(382420417,382427063,-382403592) + e.message)
                // This call runs before the errors channel is closed further down, so the
                // throwable is handed over while that channel is still open.
                frameChannel.sendError(e)
            }
        }

        // Close the input channel.
        try {
            // Logs the channel's hashCode and isOpen just before closing it, so the log shows
            // which channel object is closed and whether it was still open at that moment.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420416,382415309,-382403592) + frameChannel.channel.hashCode() + decodeString(382420423,-382422138,-382403592) + frameChannel.channel.isOpen + "")
            // Reached on every path out of the loop. Any Throwable from close is swallowed so that
            // the outgoing and errors channels below are still closed.
            frameChannel.channel.close()
        }
        catch (_: Throwable) {
        }
        // Close the outgoing and error channels.
        try {
            // The outgoing side is closed second. Its own try block means a failure here cannot
            // stop the errors channel from being closed.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420422,382427932,-382403592) )
            // Closes the channel property of outgoing, not outgoing itself; any Throwable from
            // this call is ignored.
            frameChannel.outgoing.channel.close()
        }
        catch (_: Throwable) {
        }
        try {
            // The errors channel is closed last, after any sendError call in the handlers above
            // has already run.
            FrameChannel.logger.info(frameChannel.name + decodeString(382420421,-382417790,-382403592) )
            frameChannel.errors.channel.close()
        }
        catch (_: Throwable) {
        }
    }

    /**
     * Shared by all ConnectionShutdown instances. It holds the two 16-slot string tables and the
     * decoder that every log call in run goes through.
     */
    companion object {
        /**
         * Filled once by init with one entry per slot. decodeString reads these entries as its
         * input and never writes them.
         */
        private var decodedStrings=arrayOfNulls<String>(16)
        /**
         * Per-slot results of decodeString, filled lazily. A null entry means that slot has not
         * been decoded since init last replaced this array.
         */
        private var decodeCache=arrayOfNulls<String>(16)
        /**
         * Returns the text for one slot. It computes the slot from indexPart and seed, and returns
         * the cached string if there is one. Otherwise it decodes the slot's stored string with
         * two 8-bit keys taken from keyPart xor seed, each reduced by a value chosen by the
         * string's first char. The result is interned and cached, so later calls for that slot
         * reuse it.
         */
        private fun decodeString(indexPart:Int, keyPart:Int, seed:Int):String{
            // Only the low 16 bits select the slot, but both arrays hold 16 entries. Callers must
            // therefore pass arguments that give a slot below 16, or the array access throws.
            val slot=(indexPart xor seed xor 0xffffbe33.toInt()) and 65535
            // On a cache hit the whole decoding step is skipped and the stored instance is
            // returned directly.
            if (decodeCache[slot] == null) {
                // Works on a copy of the stored string, so decodedStrings stays unchanged. The
                // non-null assertion requires that init filled this slot.
                val chars=decodedStrings[slot]!!.toCharArray()
                var tableValue: Int
                // The low byte of the first stored char picks one fixed value from this table.
                // Because the selector is masked to 0..255, the else branch is reached only for
                // 255. The char is read here, before the loop below overwrites it.
                when (chars[0].code and 255) {
                    0 -> {
                        tableValue=180
                    }
                    1 -> {
                        tableValue=16
                    }
                    2 -> {
                        tableValue=107
                    }
                    3 -> {
                        tableValue=68
                    }
                    4 -> {
                        tableValue=210
                    }
                    5 -> {
                        tableValue=235
                    }
                    6 -> {
                        tableValue=164
                    }
                    7 -> {
                        tableValue=40
                    }
                    8 -> {
                        tableValue=126
                    }
                    9 -> {
                        tableValue=198
                    }
                    10 -> {
                        tableValue=47
                    }
                    11 -> {
                        tableValue=39
                    }
                    12 -> {
                        tableValue=161
                    }
                    13 -> {
                        tableValue=93
                    }
                    14 -> {
                        tableValue=113
                    }
                    15 -> {
                        tableValue=143
                    }
                    16 -> {
                        tableValue=130
                    }
                    17 -> {
                        tableValue=141
                    }
                    18 -> {
                        tableValue=13
                    }
                    19 -> {
                        tableValue=175
                    }
                    20 -> {
                        tableValue=248
                    }
                    21 -> {
                        tableValue=6
                    }
                    22 -> {
                        tableValue=133
                    }
                    23 -> {
                        tableValue=35
                    }
                    24 -> {
                        tableValue=104
                    }
                    25 -> {
                        tableValue=242
                    }
                    26 -> {
                        tableValue=166
                    }
                    27 -> {
                        tableValue=53
                    }
                    28 -> {
                        tableValue=181
                    }
                    29 -> {
                        tableValue=26
                    }
                    30 -> {
                        tableValue=149
                    }
                    31 -> {
                        tableValue=209
                    }
                    32 -> {
                        tableValue=79
                    }
                    33 -> {
                        tableValue=142
                    }
                    34 -> {
                        tableValue=182
                    }
                    35 -> {
                        tableValue=228
                    }
                    36 -> {
                        tableValue=3
                    }
                    37 -> {
                        tableValue=148
                    }
                    38 -> {
                        tableValue=50
                    }
                    39 -> {
                        tableValue=111
                    }
                    40 -> {
                        tableValue=246
                    }
                    41 -> {
                        tableValue=121
                    }
                    42 -> {
                        tableValue=199
                    }
                    43 -> {
                        tableValue=249
                    }
                    44 -> {
                        tableValue=114
                    }
                    45 -> {
                        tableValue=151
                    }
                    46 -> {
                        tableValue=34
                    }
                    47 -> {
                        tableValue=44
                    }
                    48 -> {
                        tableValue=212
                    }
                    49 -> {
                        tableValue=22
                    }
                    50 -> {
                        tableValue=238
                    }
                    51 -> {
                        tableValue=5
                    }
                    52 -> {
                        tableValue=252
                    }
                    53 -> {
                        tableValue=213
                    }
                    54 -> {
                        tableValue=51
                    }
                    55 -> {
                        tableValue=14
                    }
                    56 -> {
                        tableValue=42
                    }
                    57 -> {
                        tableValue=135
                    }
                    58 -> {
                        tableValue=192
                    }
                    59 -> {
                        tableValue=227
                    }
                    60 -> {
                        tableValue=195
                    }
                    61 -> {
                        tableValue=201
                    }
                    62 -> {
                        tableValue=243
                    }
                    63 -> {
                        tableValue=29
                    }
                    64 -> {
                        tableValue=21
                    }
                    65 -> {
                        tableValue=91
                    }
                    66 -> {
                        tableValue=165
                    }
                    67 -> {
                        tableValue=97
                    }
                    68 -> {
                        tableValue=125
                    }
                    69 -> {
                        tableValue=155
                    }
                    70 -> {
                        tableValue=70
                    }
                    71 -> {
                        tableValue=152
                    }
                    72 -> {
                        tableValue=244
                    }
                    73 -> {
                        tableValue=66
                    }
                    74 -> {
                        tableValue=17
                    }
                    75 -> {
                        tableValue=65
                    }
                    76 -> {
                        tableValue=120
                    }
                    77 -> {
                        tableValue=76
                    }
                    78 -> {
                        tableValue=73
                    }
                    79 -> {
                        tableValue=172
                    }
                    80 -> {
                        tableValue=200
                    }
                    81 -> {
                        tableValue=215
                    }
                    82 -> {
                        tableValue=204
                    }
                    83 -> {
                        tableValue=75
                    }
                    84 -> {
                        tableValue=38
                    }
                    85 -> {
                        tableValue=105
                    }
                    86 -> {
                        tableValue=15
                    }
                    87 -> {
                        tableValue=203
                    }
                    88 -> {
                        tableValue=30
                    }
                    89 -> {
                        tableValue=106
                    }
                    90 -> {
                        tableValue=139
                    }
                    91 -> {
                        tableValue=223
                    }
                    92 -> {
                        tableValue=57
                    }
                    93 -> {
                        tableValue=69
                    }
                    94 -> {
                        tableValue=52
                    }
                    95 -> {
                        tableValue=102
                    }
                    96 -> {
                        tableValue=177
                    }
                    97 -> {
                        tableValue=218
                    }
                    98 -> {
                        tableValue=231
                    }
                    99 -> {
                        tableValue=85
                    }
                    100 -> {
                        tableValue=132
                    }
                    101 -> {
                        tableValue=45
                    }
                    102 -> {
                        tableValue=112
                    }
                    103 -> {
                        tableValue=190
                    }
                    104 -> {
                        tableValue=174
                    }
                    105 -> {
                        tableValue=89
                    }
                    106 -> {
                        tableValue=241
                    }
                    107 -> {
                        tableValue=118
                    }
                    108 -> {
                        tableValue=229
                    }
                    109 -> {
                        tableValue=169
                    }
                    110 -> {
                        tableValue=168
                    }
                    111 -> {
                        tableValue=178
                    }
                    112 -> {
                        tableValue=19
                    }
                    113 -> {
                        tableValue=32
                    }
                    114 -> {
                        tableValue=7
                    }
                    115 -> {
                        tableValue=27
                    }
                    116 -> {
                        tableValue=251
                    }
                    117 -> {
                        tableValue=128
                    }
                    118 -> {
                        tableValue=217
                    }
                    119 -> {
                        tableValue=108
                    }
                    120 -> {
                        tableValue=146
                    }
                    121 -> {
                        tableValue=84
                    }
                    122 -> {
                        tableValue=36
                    }
                    123 -> {
                        tableValue=158
                    }
                    124 -> {
                        tableValue=28
                    }
                    125 -> {
                        tableValue=82
                    }
                    126 -> {
                        tableValue=11
                    }
                    127 -> {
                        tableValue=145
                    }
                    128 -> {
                        tableValue=67
                    }
                    129 -> {
                        tableValue=236
                    }
                    130 -> {
                        tableValue=138
                    }
                    131 -> {
                        tableValue=173
                    }
                    132 -> {
                        tableValue=103
                    }
                    133 -> {
                        tableValue=56
                    }
                    134 -> {
                        tableValue=140
                    }
                    135 -> {
                        tableValue=206
                    }
                    136 -> {
                        tableValue=9
                    }
                    137 -> {
                        tableValue=43
                    }
                    138 -> {
                        tableValue=4
                    }
                    139 -> {
                        tableValue=156
                    }
                    140 -> {
                        tableValue=96
                    }
                    141 -> {
                        tableValue=54
                    }
                    142 -> {
                        tableValue=115
                    }
                    143 -> {
                        tableValue=193
                    }
                    144 -> {
                        tableValue=12
                    }
                    145 -> {
                        tableValue=147
                    }
                    146 -> {
                        tableValue=131
                    }
                    147 -> {
                        tableValue=33
                    }
                    148 -> {
                        tableValue=2
                    }
                    149 -> {
                        tableValue=117
                    }
                    150 -> {
                        tableValue=129
                    }
                    151 -> {
                        tableValue=24
                    }
                    152 -> {
                        tableValue=240
                    }
                    153 -> {
                        tableValue=167
                    }
                    154 -> {
                        tableValue=237
                    }
                    155 -> {
                        tableValue=232
                    }
                    156 -> {
                        tableValue=92
                    }
                    157 -> {
                        tableValue=230
                    }
                    158 -> {
                        tableValue=80
                    }
                    159 -> {
                        tableValue=196
                    }
                    160 -> {
                        tableValue=150
                    }
                    161 -> {
                        tableValue=37
                    }
                    162 -> {
                        tableValue=74
                    }
                    163 -> {
                        tableValue=189
                    }
                    164 -> {
                        tableValue=162
                    }
                    165 -> {
                        tableValue=221
                    }
                    166 -> {
                        tableValue=157
                    }
                    167 -> {
                        tableValue=154
                    }
                    168 -> {
                        tableValue=136
                    }
                    169 -> {
                        tableValue=222
                    }
                    170 -> {
                        tableValue=224
                    }
                    171 -> {
                        tableValue=10
                    }
                    172 -> {
                        tableValue=179
                    }
                    173 -> {
                        tableValue=202
                    }
                    174 -> {
                        tableValue=87
                    }
                    175 -> {
                        tableValue=250
                    }
                    176 -> {
                        tableValue=234
                    }
                    177 -> {
                        tableValue=83
                    }
                    178 -> {
                        tableValue=220
                    }
                    179 -> {
                        tableValue=186
                    }
                    180 -> {
                        tableValue=207
                    }
                    181 -> {
                        tableValue=81
                    }
                    182 -> {
                        tableValue=225
                    }
                    183 -> {
                        tableValue=216
                    }
                    184 -> {
                        tableValue=208
                    }
                    185 -> {
                        tableValue=183
                    }
                    186 -> {
                        tableValue=184
                    }
                    187 -> {
                        tableValue=144
                    }
                    188 -> {
                        tableValue=239
                    }
                    189 -> {
                        tableValue=109
                    }
                    190 -> {
                        tableValue=170
                    }
                    191 -> {
                        tableValue=46
                    }
                    192 -> {
                        tableValue=31
                    }
                    193 -> {
                        tableValue=211
                    }
                    194 -> {
                        tableValue=185
                    }
                    195 -> {
                        tableValue=214
                    }
                    196 -> {
                        tableValue=255
                    }
                    197 -> {
                        tableValue=137
                    }
                    198 -> {
                        tableValue=23
                    }
                    199 -> {
                        tableValue=64
                    }
                    200 -> {
                        tableValue=8
                    }
                    201 -> {
                        tableValue=90
                    }
                    202 -> {
                        tableValue=127
                    }
                    203 -> {
                        tableValue=226
                    }
                    204 -> {
                        tableValue=176
                    }
                    205 -> {
                        tableValue=116
                    }
                    206 -> {
                        tableValue=188
                    }
                    207 -> {
                        tableValue=254
                    }
                    208 -> {
                        tableValue=58
                    }
                    209 -> {
                        tableValue=25
                    }
                    210 -> {
                        tableValue=18
                    }
                    211 -> {
                        tableValue=100
                    }
                    212 -> {
                        tableValue=63
                    }
                    213 -> {
                        tableValue=110
                    }
                    214 -> {
                        tableValue=233
                    }
                    215 -> {
                        tableValue=247
                    }
                    216 -> {
                        tableValue=219
                    }
                    217 -> {
                        tableValue=77
                    }
                    218 -> {
                        tableValue=253
                    }
                    219 -> {
                        tableValue=197
                    }
                    220 -> {
                        tableValue=62
                    }
                    221 -> {
                        tableValue=86
                    }
                    222 -> {
                        tableValue=98
                    }
                    223 -> {
                        tableValue=78
                    }
                    224 -> {
                        tableValue=187
                    }
                    225 -> {
                        tableValue=205
                    }
                    226 -> {
                        tableValue=119
                    }
                    227 -> {
                        tableValue=1
                    }
                    228 -> {
                        tableValue=191
                    }
                    229 -> {
                        tableValue=245
                    }
                    230 -> {
                        tableValue=163
                    }
                    231 -> {
                        tableValue=134
                    }
                    232 -> {
                        tableValue=48
                    }
                    233 -> {
                        tableValue=123
                    }
                    234 -> {
                        tableValue=61
                    }
                    235 -> {
                        tableValue=88
                    }
                    236 -> {
                        tableValue=49
                    }
                    237 -> {
                        tableValue=101
                    }
                    238 -> {
                        tableValue=0
                    }
                    239 -> {
                        tableValue=95
                    }
                    240 -> {
                        tableValue=122
                    }
                    241 -> {
                        tableValue=55
                    }
                    242 -> {
                        tableValue=59
                    }
                    243 -> {
                        tableValue=20
                    }
                    244 -> {
                        tableValue=153
                    }
                    245 -> {
                        tableValue=171
                    }
                    246 -> {
                        tableValue=160
                    }
                    247 -> {
                        tableValue=60
                    }
                    248 -> {
                        tableValue=72
                    }
                    249 -> {
                        tableValue=124
                    }
                    250 -> {
                        tableValue=194
                    }
                    251 -> {
                        tableValue=159
                    }
                    252 -> {
                        tableValue=99
                    }
                    253 -> {
                        tableValue=94
                    }
                    254 -> {
                        tableValue=41
                    }
                    else -> {
                        // The else branch covers selector 255, the only value left after 0..254.
                        tableValue=71
                    }
                }
                // The same table value is subtracted from both keys below.
                val shift=tableValue
                // In Kotlin the infix calls share one precedence and group left to right, so this
                // is the low byte of keyPart xor seed minus the shift. The next line wraps a
                // negative result back into 0..255. For example, a low byte of 52 with a shift of
                // 60 gives -8, which becomes 248.
                var evenKey=((keyPart xor seed) and 255)-shift
                if (evenKey<0) evenKey+=256
                // Groups as ((keyPart xor seed) and 65535) ushr 8, which is the second byte, and
                // then the shift is subtracted. For example, a second byte of 18 with a shift of
                // 60 gives -42, which becomes 214.
                var oddKey=((keyPart xor seed) and 65535 ushr 8)-shift
                if (oddKey<0) oddKey+=256
                // Position in the char copy; its parity decides which of the two key streams is
                // used.
                var pos=0
                // Visits every char exactly once and stops when pos reaches the size. An empty
                // copy is not possible here, because chars[0] was already read above.
                while (true) {
                    if (pos<chars.size)
                        if (pos%2==0) {
                            // XORs the char with the current even key. The next line derives the
                            // following key from the char just produced. With left-to-right
                            // grouping it reads (((k shl 5) or (k ushr 3)) xor c) and 255, which
                            // for an 8-bit k is a left rotation by five followed by an XOR. For
                            // example, k = 248 and c = 65 give 0x1F1F xor 0x41, which is masked to
                            // 94.
                            chars[pos]=(chars[pos].code xor evenKey).toChar()
                            evenKey=evenKey shl 5 or (evenKey ushr 3) xor chars[pos].code and 255
                        } else {
                            // The same step for odd positions, using a separate key, so odd chars
                            // never change the even key and even chars never change the odd one.
                            chars[pos]=(chars[pos].code xor oddKey).toChar()
                            oddKey=oddKey shl 5 or (oddKey ushr 3) xor chars[pos].code and 255
                        } else break
                    pos++
                }
                // Interning and caching mean that later calls for this slot skip decoding and
                // return the same String instance.
                decodeCache[slot]=String(chars).intern()
            }
            // Always non-null at this point, because either the cache already held a value or the
            // branch above has just filled it.
            return decodeCache[slot]!!
        }

        /**
         * Runs once, when the companion object is initialized, which happens before any
         * decodeString call can read decodedStrings.
         */
        init{
            // Results are collected in a local array and published only at the end, so
            // decodedStrings is replaced by a single assignment.
            val tmpArray: Array<String?> =arrayOfNulls(16)
            // Next free index in tmpArray. Chunks are stored in the order they are read, so slot
            // numbers follow their order in the data.
            var decodingCount=0
            var encodedString=""
            var encodedStringLength=encodedString.length
            // Length of the first chunk, given as a char code; the length of every later chunk is
            // read from the data itself.
            var currentStringLength='+'.code
            // Starts at -1 because the loop increments it before reading. For later chunks that
            // increment steps over the length char that comes before each chunk.
            var startIndex=-1
            // Key used for the first source; the second source switches to a different key further
            // down.
            var splitKey=126
            // Becomes true after the switch to the second source, so that the next time the data
            // runs out the loop ends instead of switching again.
            var secondPass=false
            while (true) {
                // take the next length-prefixed chunk and decode it
                startIndex++
                val splitArray=encodedString.substring(startIndex, startIndex+currentStringLength).toCharArray()
                // Index within the current chunk. The body below runs before the size check, once
                // per char.
                var i=0
                do {
                    // The mask repeats every seven positions. For example, position 9 reuses the
                    // mask of position 2, since 9 % 7 is 2.
                    val mask=when(i%7){
                        0-> 46
                        1->115
                        2->112
                        3->50
                        4->7
                        5->22
                        else->32
                    }
                    // Each char is XORed with the source key combined with the positional mask, so
                    // equal chars at different positions can come out differently.
                    splitArray[i]=(splitArray[i].code xor (splitKey xor mask)).toChar()
                    i++
                } while (i<splitArray.size)
                // The slot index grows by one per chunk across both sources, so the two sources
                // together must hold at most 16 chunks to fit tmpArray.
                tmpArray[decodingCount++]=String(splitArray).intern()
                // Moves past the chunk just decoded. If data remains, the char at that position
                // gives the next chunk's length.
                startIndex+=currentStringLength
                if (startIndex<encodedStringLength) {
                    currentStringLength=encodedString[startIndex].code
                    continue
                }
                // Reached only when the current source is exhausted; on the second pass this is
                // where the loop ends.
                if (secondPass) {
                    decodedStrings=tmpArray
                    // A new cache is installed together with the new table, so no string decoded
                    // from an earlier table can be returned.
                    decodeCache=arrayOfNulls(16)
                    break
                }
                // first source exhausted, continue with the second one
                encodedString=""
                // The length is cached once per source, so the bounds check above compares against
                // the source currently being read.
                encodedStringLength=encodedString.length
                // Initial chunk length for the second source, again given as a char code, because
                // its first chunk has no length prefix.
                currentStringLength='3'.code
                startIndex=-1
                // The second source uses its own key, while the positional masks stay the same.
                // The flag below makes the next exhaustion publish the table.
                splitKey=124
                secondPass=true
            }
        }
    }
}
