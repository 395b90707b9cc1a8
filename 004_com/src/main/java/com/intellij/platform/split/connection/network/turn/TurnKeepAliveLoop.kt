/*
 * Runs a periodic TURN upkeep task as a suspend function value. invoke sets the client's
 * keep-alive flag, then loops while the lifetime is alive, waiting refreshDelay before each
 * keepAliveOnce pass. keepAliveOnce reads the client's active allocation and stops early if it is
 * absent or its own lifetime has ended; otherwise it refreshes the allocation and re-binds stale
 * channels on the client's socket. All log text comes from decodeString, which builds each message
 * on first use from a table that the companion's init block fills, then caches it.
 */
package com.intellij.platform.split.connection.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

/**
 * Keep-alive coroutine of a [TurnClient], run while [lifetime] is alive. After every [refreshDelay]:
 *
 * 1. Reads the current active allocation ([TurnClient.getActiveAllocationOrNull])
 * 2. If the allocation's lifetime is alive and it is refresh-required → [TurnClient.refreshAllocation]
 * 3. For each channel binding that needs refresh → re-issue ChannelBind request via
 *    [TurnClient.channelBind]
 *
 * Errors of steps 2 and 3 are logged and the loop goes on. The loop ends when:
 * - The supplied [lifetime] terminates,
 * - The coroutine is cancelled or the thread is interrupted,
 * - Or any other error is thrown.
 */
internal class TurnKeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration
) : suspend (CoroutineScope) -> Unit {
  /**
   * The keep-alive flag is set to true here and is not cleared on any exit path of this method.
   * The scope parameter is not used.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    turnClient.isKeepAliveThreadRunning.set(true)
    TurnClient.logger.info(decodeString(-1530242250 - -9300, -1530242250 - 855, stringKey.toInt()))
    try {
      // The lifetime is checked only before each delay, so a lifetime that ends during the delay
      // still gets one more keepAliveOnce pass after the delay.
      while (lifetime.isAlive) {
        // delay is the suspension point where coroutine cancellation surfaces; kotlinx.coroutines'
        // CancellationException is a typealias of java.util.concurrent.CancellationException on
        // the JVM, so the catch below handles it.
        delay(refreshDelay)
        keepAliveOnce()
      }
      // Reached only when the while condition turns false, that is, when the lifetime ends without
      // an exception.
      TurnClient.logger.info(decodeString(-1530242250 - -9293, -1530242250 - 4774, stringKey.toInt()))
    } catch (e: InterruptedException) {
      // Interruption and cancellation are logged at info level and swallowed, so the coroutine
      // completes normally instead of rethrowing.
      TurnClient.logger.info(decodeString(-1530242250 - -9290, -1530242250 - 20116, stringKey.toInt()))
    } catch (e: CancellationException) {
      TurnClient.logger.info(decodeString(-1530242250 - -9291, 1530242250 + 11149, stringKey.toInt()))
    } catch (e: Throwable) {
      // Errors that escape keepAliveOnce end the loop here, such as one from
      // getActiveAllocationOrNull, which sits outside that method's try block.
      TurnClient.logger.error(decodeString(-1530242250 - -9296, -1530242250 - 9679, stringKey.toInt()) + e.message, e)
    }
  }

  /**
   * Performs one upkeep pass. If there is no active allocation or its lifetime has ended, it logs
   * and returns without refreshing anything.
   */
  private suspend fun keepAliveOnce() {
    // The debug guards skip building the message, and the decodeString call, when debug output is
    // off.
    if (TurnClient.logger.isDebugEnabled) {
      TurnClient.logger.debug(decodeString(-1530242250 - -9301, -1530242250 - 12519, stringKey.toInt()), null)
    }

    // Read outside the try below, so an exception here is not caught by keepAliveOnce and
    // propagates to invoke, which ends the loop.
    val activeAllocation = turnClient.getActiveAllocationOrNull()
    if (TurnClient.logger.isDebugEnabled) {
      // The relayed address is read through ?. because this log runs before the null check.
      TurnClient.logger.debug(
        decodeString(-1530242250 - -9298, -1530242250 - 9723, stringKey.toInt()) + activeAllocation?.relayedAddress,
        null
      )
    }

    if (activeAllocation == null) {
      TurnClient.logger.info(decodeString(-1530242250 - -9299, -1530242250 - 2382, stringKey.toInt()))
      return
    }

    // An allocation whose lifetime has ended is skipped rather than refreshed; the next pass reads
    // the active allocation again.
    if (activeAllocation.lifetime.isNotAlive) {
      TurnClient.logger.info(decodeString(-1530242250 - -9304, -1530242250 - 13709, stringKey.toInt()))
      return
    }

    try {
      // Refresh allocation if needed
      if (activeAllocation.isRefreshRequired) {
        // The allocation refresh comes before the channel bindings. If it throws, the rest of this
        // pass, including every binding refresh, is skipped until the next pass.
        turnClient.refreshAllocation()
      }

      if (TurnClient.logger.isDebugEnabled) {
        TurnClient.logger.debug(decodeString(-1530242250 - -9305, 1530242250 + 18975, stringKey.toInt()), null)
      }

      // Refresh channel bindings
      for (binding in turnClient.socket.peersByChannel.values) {
        // Each binding is checked on its own, but the first channelBind that throws aborts the
        // remaining bindings for this pass.
        if (binding.isRefreshRequired) {
          val channelNumber = binding.channelNumber
          // The peer is re-bound on its existing channel number, always as a UDP transport
          // address.
          turnClient.channelBind(channelNumber, TransportAddress(binding.peerAddress, Transport.UDP))
        }
      }
    } catch (e: TurnError) {
      // TurnError and other throwables are logged with separate messages but handled alike: the
      // pass ends and the loop continues.
      TurnClient.logger.error(decodeString(-1530242250 - -9303, -1530242250 - -8680, stringKey.toInt()) + e.message, e)
    } catch (e: Throwable) {
      TurnClient.logger.error(decodeString(-1530242250 - -9292, 1530242250 - 1814, stringKey.toInt()) + e.message, e)
    }
  }

  companion object {
    /**
     * Passed as salt to every decodeString call in this class after toInt, which keeps only the
     * low 32 bits of the Long.
     */
    private val stringKey = 98137237998014L

    /**
     * Holds the 14 entries produced by init; decodeString indexes it directly by slot.
     */
    private lateinit var encryptedStrings: Array<String?>
    /**
     * Parallel cache for encryptedStrings: a slot stays null until decodeString first produces it,
     * and is reused after that.
     */
    private lateinit var decodedStrings: Array<String?>

    /**
     * Walks two data blocks in turn, cuts each into chunks, XORs every chunk character with a key
     * and a repeating 7-entry mask, and stores the results in order. The first block uses key 106
     * and the second uses key 124.
     */
    init {
      // Fourteen slots, matching decodedStrings. j advances once per chunk across both blocks.
      val encryptedStrings = arrayOfNulls<String>(14)
      var j = 0
      var data = ""
      var length = data.length
      // Length of the first chunk of the first block. Each later chunk length is the code of the
      // character at the current position, and the ++i before the substring skips that character;
      // for example, a length character with code 5 makes the next chunk the 5 characters after
      // it.
      var chunkLength = '8'.code
      var i = -1
      l1@ while (true) {
        var key = 106
        ++i
        var chunk = data.substring(i, i + chunkLength)
        var state = -1
        while (true) {
          when (state) {
            // State 0 handles second-block chunks, which use key 124. Reaching the end of the
            // block publishes both arrays and leaves the outer loop.
            0 -> {
              encryptedStrings[j++] = (chunk.toCharArray().also { chars ->
                for (index in chars.indices) {
                  val slot: Int = index % 7
                  // The mask entry is picked by index % 7, so position 9 uses slot 2. It is XORed
                  // with key, and the result is XORed into the character.
                  chars[index] = (chars[index].code xor (key xor when (slot) {
                    0 -> 87
                    1 -> 92
                    2 -> 21
                    3 -> 108
                    4 -> 91
                    5 -> 32
                    else -> 16
                  })).toChar()
                }
              }.let { String(it) }).intern()
              i += chunkLength
              // This is the only place the arrays are assigned, so decodeString depends on the
              // companion's init having run this far.
              if (i >= length) {
                this.encryptedStrings = encryptedStrings
                this.decodedStrings = arrayOfNulls(14)
                break@l1
              }
              chunkLength = data[i].code
            }
            else -> {
              encryptedStrings[j++] = (chunk.toCharArray().also { chars ->
                for (index in chars.indices) {
                  val slot: Int = index % 7
                  chars[index] = (chars[index].code xor (key xor when (slot) {
                    0 -> 87
                    1 -> 92
                    2 -> 21
                    3 -> 108
                    4 -> 91
                    5 -> 32
                    else -> 16
                  })).toChar()
                }
              }.let { String(it) }).intern()
              i += chunkLength
              if (i < length) {
                chunkLength = data[i].code
                continue@l1
              }
              // Switch to the second block of data
              data = ""
              length = data.length
              // The length of the second block's first chunk is fixed here, like that of the first
              // block, instead of being read from data.
              chunkLength = '='.code
              i = -1
            }
          }
          // The first chunk of the second block and every later chunk in it pass through these
          // four lines before state 0 processes them.
          key = 124
          ++i
          chunk = data.substring(i, i + chunkLength)
          state = 0
        }
      }
    }

    /**
     * Returns the cached string for one table slot. On first use it computes the string from
     * encryptedStrings with two rolling XOR keys derived from keySeed, salt and the first
     * character.
     */
    private fun decodeString(indexSeed: Int, keySeed: Int, salt: Int): String {
      // The slot index is indexSeed xor salt xor a fixed mask, cut to 16 bits. Each call site
      // passes its own indexSeed to pick its slot, and the result has to fall within 0..13 or the
      // array access throws.
      val i: Int = (indexSeed xor salt xor 0xffffb634.toInt()) and 0xffff
      // A null slot means the string has not been produced yet. The result is interned and stored,
      // so later calls skip this work.
      if (decodedStrings[i] == null) {
        decodedStrings[i] = (encryptedStrings[i]!!.toCharArray().also { chars ->
          val n by lazy {
            // Only the low 8 bits of the first character are used, so every input maps to one of
            // 256 entries, and the else branch covers 255.
            when (chars[0].code and 255) {
              0 -> 70
              1 -> 61
              2 -> 161
              3 -> 45
              4 -> 156
              5 -> 134
              6 -> 30
              7 -> 150
              8 -> 135
              9 -> 226
              10 -> 207
              11 -> 20
              12 -> 209
              13 -> 99
              14 -> 238
              15 -> 175
              16 -> 188
              17 -> 221
              18 -> 91
              19 -> 222
              20 -> 239
              21 -> 52
              22 -> 81
              23 -> 92
              24 -> 118
              25 -> 128
              26 -> 199
              27 -> 169
              28 -> 215
              29 -> 247
              30 -> 58
              31 -> 56
              32 -> 0
              33 -> 41
              34 -> 147
              35 -> 237
              36 -> 117
              37 -> 160
              38 -> 129
              39 -> 116
              40 -> 9
              41 -> 25
              42 -> 255
              43 -> 105
              44 -> 7
              45 -> 85
              46 -> 18
              47 -> 103
              48 -> 195
              49 -> 94
              50 -> 96
              51 -> 136
              52 -> 47
              53 -> 171
              54 -> 55
              55 -> 88
              56 -> 158
              57 -> 101
              58 -> 89
              59 -> 143
              60 -> 44
              61 -> 229
              62 -> 6
              63 -> 111
              64 -> 62
              65 -> 149
              66 -> 167
              67 -> 189
              68 -> 66
              69 -> 228
              70 -> 216
              71 -> 24
              72 -> 138
              73 -> 200
              74 -> 242
              75 -> 93
              76 -> 106
              77 -> 164
              78 -> 71
              79 -> 243
              80 -> 125
              81 -> 177
              82 -> 162
              83 -> 145
              84 -> 102
              85 -> 244
              86 -> 227
              87 -> 212
              88 -> 57
              89 -> 213
              90 -> 205
              91 -> 77
              92 -> 51
              93 -> 137
              94 -> 208
              95 -> 155
              96 -> 109
              97 -> 250
              98 -> 28
              99 -> 31
              100 -> 48
              101 -> 21
              102 -> 192
              103 -> 65
              104 -> 219
              105 -> 16
              106 -> 165
              107 -> 75
              108 -> 76
              109 -> 59
              110 -> 148
              111 -> 186
              112 -> 69
              113 -> 14
              114 -> 196
              115 -> 27
              116 -> 110
              117 -> 49
              118 -> 86
              119 -> 224
              120 -> 210
              121 -> 40
              122 -> 218
              123 -> 113
              124 -> 83
              125 -> 139
              126 -> 174
              127 -> 180
              128 -> 36
              129 -> 120
              130 -> 231
              131 -> 187
              132 -> 168
              133 -> 17
              134 -> 184
              135 -> 241
              136 -> 108
              137 -> 64
              138 -> 104
              139 -> 225
              140 -> 8
              141 -> 146
              142 -> 172
              143 -> 90
              144 -> 232
              145 -> 63
              146 -> 3
              147 -> 133
              148 -> 43
              149 -> 34
              150 -> 121
              151 -> 35
              152 -> 131
              153 -> 198
              154 -> 95
              155 -> 193
              156 -> 152
              157 -> 33
              158 -> 251
              159 -> 144
              160 -> 230
              161 -> 79
              162 -> 201
              163 -> 170
              164 -> 39
              165 -> 112
              166 -> 246
              167 -> 123
              168 -> 127
              169 -> 19
              170 -> 67
              171 -> 157
              172 -> 119
              173 -> 54
              174 -> 252
              175 -> 253
              176 -> 191
              177 -> 60
              178 -> 114
              179 -> 50
              180 -> 122
              181 -> 38
              182 -> 141
              183 -> 22
              184 -> 166
              185 -> 1
              186 -> 206
              187 -> 2
              188 -> 73
              189 -> 236
              190 -> 151
              191 -> 132
              192 -> 249
              193 -> 254
              194 -> 181
              195 -> 100
              196 -> 223
              197 -> 10
              198 -> 37
              199 -> 124
              200 -> 115
              201 -> 5
              202 -> 126
              203 -> 176
              204 -> 15
              205 -> 11
              206 -> 163
              207 -> 179
              208 -> 240
              209 -> 84
              210 -> 142
              211 -> 202
              212 -> 26
              213 -> 78
              214 -> 130
              215 -> 235
              216 -> 98
              217 -> 204
              218 -> 245
              219 -> 203
              220 -> 74
              221 -> 182
              222 -> 159
              223 -> 248
              224 -> 29
              225 -> 197
              226 -> 80
              227 -> 178
              228 -> 46
              229 -> 220
              230 -> 173
              231 -> 190
              232 -> 87
              233 -> 154
              234 -> 13
              235 -> 234
              236 -> 4
              237 -> 72
              238 -> 23
              239 -> 12
              240 -> 53
              241 -> 211
              242 -> 32
              243 -> 217
              244 -> 183
              245 -> 97
              246 -> 140
              247 -> 233
              248 -> 194
              249 -> 42
              250 -> 107
              251 -> 214
              252 -> 153
              253 -> 185
              254 -> 82
              else -> 68
            }
          }
          val offset = run { n }
          // Each key starts from one byte of keySeed xor salt, the low byte for even positions and
          // the next byte for odd ones, minus the offset, then wrapped into 0..255. For example, a
          // byte of 10 with an offset of 30 gives -20, which wraps to 236.
          var evenKey = (((keySeed xor salt) and 0xff) - offset).let { if (it < 0) it + 256 else it }
          var oddKey = ((((keySeed xor salt) and 0xffff) shr 8) - offset).let { if (it < 0) it + 256 else it }
          for (index in chars.indices) {
            if (index % 2 == 0) {
              // After each XOR, the key is rotated left by 5 within 8 bits and mixed with the
              // character just produced, so each output depends on all earlier outputs of the same
              // parity. For example, key 1 rotates to 32 before that mix.
              chars[index] = (chars[index].code xor evenKey).toChar().also {
                evenKey = (((evenKey shl 5) or (evenKey ushr 3)) xor it.code) and 255
              }
            } else {
              chars[index] = (chars[index].code xor oddKey).toChar().also {
                oddKey = (((oddKey shl 5) or (oddKey ushr 3)) xor it.code) and 255
              }
            }
          }
        }.let { String(it) }).intern()
      }
      // Non-null here, because an empty slot was filled above.
      return decodedStrings[i]!!
    }
  }
}
