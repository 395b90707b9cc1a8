/*
 * Runs a client session: connect passes the URI on and launches a background write of a
 * fingerprint built from that URI and the session name. connectWithUser stores the user name and
 * then loops forever, wrapping each pass in OpenTelemetry spans while logging every ClientState
 * from a flow on the EDT. Some failures restart the loop, while cancellation and one other
 * exception type end it. Span names and most log texts come from decode, which reads the companion
 * pools that unpack fills when the companion initializes.
 */
package com.jetbrains.thinclient.session

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.LocalUserSettings
import com.jetbrains.rd.platform.codeWithMe.fingerprint.ClientFingerprint
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.thinclient.connection.ClientState
import com.jetbrains.thinclient.connection.SessionInfo
import io.opentelemetry.api.trace.StatusCode
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.intellij.platform.split.connection.v.V

class ClientSession2(private val name: String,
                     private val uri: URI) : ConnectionHandle {
  /**
   * Computed once per instance. Because decode caches by slot, any later decode of the same slot
   * returns this same interned string.
   */
  private val label = decode(-715169409, 715187237, 129390899943300L.toInt())

  override fun getLabel(): String = label

  /**
   * The fingerprint write is launched and not awaited, so connect returns before the file is
   * written.
   */
  override suspend fun connect() {
    V.g.O().O(uri)
    V.g.O().O().launch {
      writeFingerprint(uri)
    }
  }

  /**
   * The user name is stored in a shared global setting before tracing starts. The return type is
   * Nothing because runTraced only ever ends by throwing.
   */
  suspend fun connectWithUser(connectionInfoFlow: StateFlow<ClientState>, userName: String): Nothing {
    LocalUserSettings.userName = userName

    coroutineScope {
      runTraced(connectionInfoFlow)
    }
  }

  /**
   * Each pass starts an empty marker span named with a suffix, then a main span that stays current
   * while states are forwarded. The outer catches decide what happens next. The first exception
   * type, cancellation and anything runTraced rethrows end the loop. The second type and any other
   * Throwable are logged, and the loop starts a new pass with fresh spans.
   */
  private suspend fun runTraced(connectionInfoFlow: StateFlow<ClientState>): Nothing {
    // toInt keeps only the low 32 bits of the literal. Every decode call in this method uses this
    // seed to pick its slot.
    val seed = 32300506289307L.toInt()

    V.g.O().v(true)
    // Restarts the traced session after recoverable failures
    while (true) {
      // Stops the loop once the coroutine is cancelled, even after a failure that was only logged.
      coroutineContext.ensureActive()
      try {
        val tracer = TelemetryManager.getTracer(RDCT)
        val spanName = decode(1942719540 + 5682, -1942719540 - 3264, seed)
        tracer.spanBuilder(spanName + decode(1942719540 + 5683, -1942719540 - 29141, seed)).startSpan().end()
        val span = tracer.spanBuilder(spanName).startSpan()
        try {
          span.makeCurrent().use {
            forwardOnEdt(connectionInfoFlow)
          }
        }
        catch (ce: CancellationException) {
          throw ce
        }
        catch (e: Throwable) {
          span.setStatus(StatusCode.ERROR)
          throw e
        }
        finally {
          // Ends the main span on every exit path, so each pass closes exactly one main span.
          span.end()
        }
      }
      catch (e: com.intellij.platform.split.connection.v.t.t) {
        logger.info(decode(1942719540 + 5686, -1942719540 - 3136, seed) + e.message
                    + decode(1942719540 + 5687, -1942719540 - 17168, seed))
        throw e
      }
      catch (e: com.intellij.platform.split.connection.v.t.v) {
        logger.info(decode(1942719540 + 5684, -1942719540 - 85, seed) + e.message
                    + decode(1942719540 + 5685, -1942719540 - 21982, seed))
      }
      catch (ce: CancellationException) {
        logger.info(decode(1942719540 + 5690, 1942719540 - 2342, seed))
        throw ce
      }
      catch (e: Throwable) {
        logger.error(decode(1942719540 + 5691, 1942719540 + 18127, seed), e)
      }
    }
  }

  /**
   * Collecting a StateFlow never completes normally, so this suspends until cancelled or until the
   * collector throws. Slow collection on the EDT sees only the latest state, because a StateFlow
   * conflates values.
   */
  private suspend fun forwardOnEdt(connectionInfoFlow: StateFlow<ClientState>): Nothing {
    withContext(Dispatchers.EDT) {
      connectionInfoFlow.collect { connectionInfo ->
        logger.info("$name: $connectionInfo")
      }
    }
  }

  private fun writeFingerprint(uri: URI) {
    // If reading the current session name throws, a pooled default name is used instead, so the
    // fingerprint is still written.
    val sessionName = runCatching {
      SessionInfo.current.sessionName()
    }.getOrElse {
      decode(-1471653960 - 6903, 1471653960 + 6440, 64413096184375L.toInt())
    }
    val fingerprint = ClientFingerprint.from(uri, sessionName)
    val fingerprintJsonManager = FingerprintJsonManager()
    fingerprintJsonManager.writeSessionFingerprint(fingerprint)
  }

  companion object {
    /**
     * Shared by all instances. The companion init sets it to false, and isLive reports its
     * negation.
     */
    private var testMode: Boolean = false
    /**
     * Holds masked chunks. A slot is indexed by the same number that decode computes.
     */
    private val encryptedPool = arrayOfNulls<String>(17)
    private val decodedPool = arrayOfNulls<String>(17)

    init {
      setTestMode(false)
      // The second call starts at the count the first call returned, so both calls fill the pool
      // in one contiguous run of slots.
      val count = unpack("", 8, 110, 0)
      unpack("", 9, 55, count)
    }

    private val logger = thisLogger()

    @JvmStatic
    fun setTestMode(isTest: Boolean) { testMode = isTest }
    @JvmStatic
    fun isTestMode(): Boolean = testMode
    @JvmStatic
    fun isLive(): Boolean{ return !isTestMode()}

    // Splits a packed literal into length-prefixed chunks, unmasks each chunk and stores it in the pool
    private fun unpack(packed: String, firstLength: Int, mask: Int, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (mask xor chunkKey(j % 7))).toChar()
        }
        encryptedPool[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Positions 0 to 6 are the only ones reached, because callers pass j % 7. Position 6 falls to
     * the else branch.
     */
    private fun chunkKey(position: Int): Int = when (position) {
      0 -> 41
      1 -> 37
      2 -> 39
      3 -> 66
      4 -> 101
      5 -> 91
      else -> 107
    }

    // Decodes a pooled string once and caches the result
    private fun decode(id: Int, key: Int, seed: Int): String {
      val slot = (id xor seed xor 0xffffb6f9.toInt()) and 0xffff
      if (decodedPool[slot] == null) {
        val chars = encryptedPool[slot]!!.toCharArray()
        // Both starting keys are reduced by a substitution of the first char's low byte.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = key xor seed
        // The even key starts from the low byte of key XOR seed, and the odd key from the next
        // byte. Each wraps into 0..255 after the shift is subtracted. For example, mixed = 0x1234
        // and shift = 100 give even = 52 - 100 + 256 = 208 and odd = 18 - 100 + 256 = 174.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            // Rotates the 8-bit key right by 3, then XORs it with the char just decoded. Each key
            // therefore depends on earlier output, so chars must be processed in order.
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedPool[slot] = String(chars).intern()
      }
      return decodedPool[slot]!!
    }

    /**
     * Maps a byte value 0..255 to a byte value. Inputs outside 0..254 fall to the else branch.
     */
    private fun substitution(index: Int): Int = when (index) {
      0 -> 113
      1 -> 247
      2 -> 65
      3 -> 31
      4 -> 208
      5 -> 96
      6 -> 34
      7 -> 192
      8 -> 7
      9 -> 155
      10 -> 162
      11 -> 71
      12 -> 185
      13 -> 177
      14 -> 169
      15 -> 80
      16 -> 150
      17 -> 194
      18 -> 152
      19 -> 156
      20 -> 127
      21 -> 126
      22 -> 207
      23 -> 76
      24 -> 81
      25 -> 68
      26 -> 182
      27 -> 250
      28 -> 167
      29 -> 210
      30 -> 134
      31 -> 73
      32 -> 32
      33 -> 174
      34 -> 19
      35 -> 100
      36 -> 219
      37 -> 55
      38 -> 125
      39 -> 108
      40 -> 241
      41 -> 226
      42 -> 37
      43 -> 45
      44 -> 114
      45 -> 236
      46 -> 216
      47 -> 99
      48 -> 214
      49 -> 90
      50 -> 145
      51 -> 158
      52 -> 104
      53 -> 46
      54 -> 239
      55 -> 63
      56 -> 105
      57 -> 86
      58 -> 233
      59 -> 28
      60 -> 225
      61 -> 142
      62 -> 42
      63 -> 102
      64 -> 58
      65 -> 61
      66 -> 94
      67 -> 217
      68 -> 97
      69 -> 83
      70 -> 18
      71 -> 242
      72 -> 223
      73 -> 237
      74 -> 9
      75 -> 220
      76 -> 70
      77 -> 79
      78 -> 199
      79 -> 120
      80 -> 171
      81 -> 82
      82 -> 117
      83 -> 2
      84 -> 22
      85 -> 20
      86 -> 132
      87 -> 122
      88 -> 212
      89 -> 87
      90 -> 197
      91 -> 138
      92 -> 137
      93 -> 41
      94 -> 95
      95 -> 49
      96 -> 215
      97 -> 39
      98 -> 53
      99 -> 23
      100 -> 89
      101 -> 15
      102 -> 123
      103 -> 146
      104 -> 205
      105 -> 47
      106 -> 195
      107 -> 180
      108 -> 178
      109 -> 40
      110 -> 66
      111 -> 196
      112 -> 245
      113 -> 160
      114 -> 11
      115 -> 26
      116 -> 121
      117 -> 255
      118 -> 173
      119 -> 107
      120 -> 203
      121 -> 252
      122 -> 91
      123 -> 43
      124 -> 164
      125 -> 246
      126 -> 148
      127 -> 1
      128 -> 3
      129 -> 54
      130 -> 50
      131 -> 38
      132 -> 77
      133 -> 84
      134 -> 189
      135 -> 106
      136 -> 198
      137 -> 232
      138 -> 209
      139 -> 234
      140 -> 131
      141 -> 170
      142 -> 14
      143 -> 238
      144 -> 191
      145 -> 243
      146 -> 27
      147 -> 115
      148 -> 92
      149 -> 166
      150 -> 231
      151 -> 218
      152 -> 16
      153 -> 181
      154 -> 52
      155 -> 72
      156 -> 154
      157 -> 211
      158 -> 193
      159 -> 201
      160 -> 78
      161 -> 44
      162 -> 119
      163 -> 140
      164 -> 93
      165 -> 222
      166 -> 149
      167 -> 206
      168 -> 190
      169 -> 12
      170 -> 56
      171 -> 60
      172 -> 253
      173 -> 109
      174 -> 98
      175 -> 139
      176 -> 221
      177 -> 165
      178 -> 10
      179 -> 24
      180 -> 176
      181 -> 135
      182 -> 48
      183 -> 163
      184 -> 251
      185 -> 118
      186 -> 254
      187 -> 8
      188 -> 175
      189 -> 147
      190 -> 129
      191 -> 204
      192 -> 124
      193 -> 200
      194 -> 35
      195 -> 172
      196 -> 151
      197 -> 29
      198 -> 184
      199 -> 88
      200 -> 133
      201 -> 21
      202 -> 6
      203 -> 69
      204 -> 85
      205 -> 228
      206 -> 141
      207 -> 62
      208 -> 67
      209 -> 235
      210 -> 230
      211 -> 130
      212 -> 103
      213 -> 161
      214 -> 33
      215 -> 179
      216 -> 187
      217 -> 186
      218 -> 229
      219 -> 36
      220 -> 116
      221 -> 4
      222 -> 153
      223 -> 244
      224 -> 13
      225 -> 25
      226 -> 248
      227 -> 249
      228 -> 64
      229 -> 157
      230 -> 59
      231 -> 183
      232 -> 227
      233 -> 213
      234 -> 5
      235 -> 112
      236 -> 30
      237 -> 224
      238 -> 188
      239 -> 144
      240 -> 168
      241 -> 75
      242 -> 143
      243 -> 17
      244 -> 110
      245 -> 74
      246 -> 202
      247 -> 101
      248 -> 57
      249 -> 159
      250 -> 51
      251 -> 0
      252 -> 136
      253 -> 240
      254 -> 128
      else -> 111
    }
  }
}
