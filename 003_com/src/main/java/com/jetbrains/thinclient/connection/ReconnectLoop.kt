/*
 * Repeatedly runs a host session until one attempt returns normally, retrying ordinary failures
 * after a configured delay and rethrowing cancellation and two specific exception types. Each
 * attempt reads the current ClientState from connectionState, asks owner to run a session under a
 * fresh nested lifetime, and records failure statistics with the current readings from
 * pingTracker. A side job observing client state runs alongside the loop and is cancelled once a
 * session completes. Log text comes from a private string table that the companion's init block
 * builds once and that decryptString decodes and caches per slot.
 */
package com.jetbrains.thinclient.connection

import com.intellij.platform.split.connection.v.t.O
import com.intellij.platform.split.connection.v.t.t
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.thinclient.connection.options.ThinClientOptions
import com.jetbrains.thinclient.connection.session.ReconnectionException
import com.jetbrains.thinclient.connection2.RecentUriRegistry
import com.jetbrains.thinclient.diagnostics.ProtocolPingTracker
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds only the three collaborators as read-only properties; the only mutable data is the
 * companion's shared decoded-string cache.
 */
internal class ReconnectLoop(
  private val connectionState: StateFlow<ClientState>,
  private val owner: ReconnectionManager,
  private val pingTracker: ProtocolPingTracker,
) {
  /**
   * Does not return normally: after a completed session it logs the total duration and then
   * suspends in awaitCancellation. It therefore ends only through cancellation or by rethrowing a
   * session failure.
   */
  suspend fun run(scope: CoroutineScope) {
    // Passed as the key to every decryptString call; only its low 32 bits survive toInt.
    val stringKey = 98778393673765L
    // Snapshot taken before the observer starts; it supplies the URI for the first log line and is
    // handed to observeClientState.
    val initialState = connectionState.value
    val logger = ReconnectionManager.logger

    val userUri = initialState.uri()
    // The arithmetic in the first two arguments only produces constant selectors for
    // decryptString; the decoded text is prefixed to the user URI.
    owner.logWithSession(logger, decryptString(1559077650 + (-5117).toChar().code,
                                               -1559208720 - -(-13605).toChar().code, stringKey.toInt()) + userUri)

    // Runs on Dispatchers.Default as a child of scope, concurrently with the retry loop below;
    // this method cancels it only after the loop breaks.
    val job = scope.launch(Dispatchers.Default) {
      observeClientState(initialState, scope)
    }

    // A single parent for the whole loop; every attempt creates its own nested child of it, so
    // ending one attempt's lifetime does not affect later attempts.
    val reconnectLifetimeDefinition = owner.lifetimes.next()

    // Overwritten at the start of each attempt, so after a failure it holds the state that attempt
    // used, for comparison with the live state.
    var connectedState = connectionState.value
    // Marked once, before the first attempt, so the reported duration covers every failed attempt
    // and retry delay, not only the final session.
    val sessionDuration = TimeSource.Monotonic.markNow()

    while (true) {
      scope.ensureActive() // Even if `runSession` doesn't register cancellation causes, the outer loop would immediately know this task has been cancelled.
      // It guarantees that if a user has cancelled their job, we won't try to call `runSession` again.
      val userState = connectionState.value

      // Snapshot the current state to reconnect to.
      connectedState = userState
      // Reported on every attempt, including each retry.
      RecentUriRegistry.reporter.report(ConnectionStateKind.Connecting)

      // Each catch branch terminates this lifetime before doing anything else; on a normal return
      // it is left alive.
      val nestedReconnectLifetime = reconnectLifetimeDefinition.createNested()
      try {
        // A normal return from runSession is the only way out of the loop other than an exception.
        owner.runSession(nestedReconnectLifetime.lifetime, userState)
        break
      }
      catch (e: CancellationException) {
        nestedReconnectLifetime.terminate()
        throw e
      }
      catch (reconnectSessionCause: Throwable) {
        nestedReconnectLifetime.terminate()

        // Every failure that is not a cancellation is recorded once, before deciding whether to
        // retry, using the host and session ids from owner and the current ping readings; the
        // boolean argument is always true here.
        CodeWithMeLifecycleLogger.onReconnectionFailed(
            owner.host.userUri.hostId(),
            true,
            owner.host.userUri.sessionId(),
            pingTracker.pingDirect.value,
            pingTracker.pingUiThread.value
        )

        // These two types never go through the retry delay: either the loop restarts at once
        // because the URI changed, or the exception is logged and rethrown, ending run.
        if (reconnectSessionCause is t || reconnectSessionCause is ReconnectionException) {
          val currentConnectionState = connectionState.value
          val currentUri = currentConnectionState.uri()
          // A URI change makes the failure stale. For example, an attempt uses URI A, the state
          // meanwhile moves to B, so the loop continues immediately with B.
          if (connectedState.uri() != currentUri) {
            owner.logWithSession(logger, decryptString(1559077650 + (-5118).toChar().code,
                                                       1559077650 + (-656).toChar().code, stringKey.toInt()) +
                                         currentUri +
                                         decryptString(1559077650 + (-5115).toChar().code,
                                                       -1559077650 + -(-1739).toChar().code, stringKey.toInt()) +
                                         connectedState.uri() +
                                         decryptString(1559077650 + (-5116).toChar().code,
                                                       1559208720 - (-8253).toChar().code, stringKey.toInt()))
            // Skips both the log-and-rethrow path and the delay.
            continue
          }
          // Same URI, so the failure stands. The two branches differ only in the log strings
          // around the message, and both pass the exception to the logger.
          when (reconnectSessionCause) {
            is t ->
              owner.logWithSession(logger, decryptString(1559077650 + (-5121).toChar().code,
                                                         -1559208720 - -(-4728).toChar().code, stringKey.toInt()) +
                                           reconnectSessionCause.message +
                                           decryptString(1559077650 + (-5122).toChar().code,
                                                         -1559077650 + -(-3505).toChar().code, stringKey.toInt()),
                                   reconnectSessionCause)
            else ->
              owner.logWithSession(logger, decryptString(1559077650 + (-5119).toChar().code,
                                                         1559208720 - (-22653).toChar().code, stringKey.toInt()) +
                                           (reconnectSessionCause as O).message +
                                           decryptString(1559077650 + (-5120).toChar().code,
                                                         1559208720 - (-12639).toChar().code, stringKey.toInt()),
                                   reconnectSessionCause)
          }
          // Propagates out of run; the nested lifetime was already terminated above.
          throw reconnectSessionCause
        }

        // Read anew on each failure rather than once before the loop.
        val delayTime = ThinClientOptions.options.reconnect.delay
        owner.logWithSession(logger, decryptString(1559077650 + (-5109).toChar().code,
                                                   1559077650 + (-4530).toChar().code, stringKey.toInt()) +
                                     reconnectSessionCause.message +
                                     decryptString(1559077650 + (-5110).toChar().code,
                                                   -1559208720 - -(-21604).toChar().code, stringKey.toInt()) +
                                     delayTime, reconnectSessionCause)
        // A cancellable suspension, so cancellation during the wait throws here and no further
        // attempt is made.
        delay(delayTime)
      }
    }

    // Covers everything since the first attempt. For example, two failures each followed by a 5 s
    // delay, then a 1 s successful session, give roughly 11 s plus the time the failed attempts
    // took.
    val actualSessionDuration = sessionDuration.elapsedNow()
    // The observer is no longer needed once a session has run to completion.
    job.cancel()
    // Checks cancellation again, so a cancelled scope neither reports the reconnection nor logs
    // it.
    scope.ensureActive()

    owner.reportReconnection(actualSessionDuration)

    // This is the state of the attempt that succeeded, which may differ from the initial state if
    // the URI changed during retries.
    val hostUri = connectedState.uri()
    owner.logWithSession(logger, decryptString(1559077650 + (-5107).toChar().code,
                                               -1559208720 - -(-17345).toChar().code, stringKey.toInt()) +
                                 hostUri +
                                 decryptString(1559077650 + (-5108).toChar().code,
                                               -1559208720 - -(-17356).toChar().code, stringKey.toInt()) +
                                 actualSessionDuration.inWholeMilliseconds +
                                 decryptString(1559077650 + (-5113).toChar().code,
                                               1559077650 + (-3171).toChar().code, stringKey.toInt()))

    // ensure we stay active so that we can be cancelled
    awaitCancellation()
  }

  /**
   * Shared by all instances: init fills encryptedStrings once, and decryptString fills
   * decryptedStrings slot by slot on demand.
   */
  private companion object {
    /**
     * Raw entries built by init, indexed by the slot that decryptString computes.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A null entry means that slot has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Splits two packed segments into entries. Each segment's first chunk has a preset length, and
     * every later chunk's length is the code of the character just before it. Each character is
     * XORed with seed xor a mask that cycles by position.
     */
    init {
      // Space for 14 entries across both segments; count is the next free slot.
      val strings = arrayOfNulls<String>(14)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = '+'.code
      // Starts at -1 because the loop increments offset before reading, so the first chunk begins
      // at 0; later increments step past the length character.
      var offset = -1
      var seed = 50
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask repeats every seven positions; for example, index 9 uses the entry for 9 % 7
          // = 2.
          val mask = when (index % 7) {
            0 -> 117
            1 -> 63
            2 -> 68
            3 -> 23
            4 -> 80
            5 -> 76
            else -> 91
          }
          // The seed is 50 in the first segment and 49 in the second, so the same mask gives
          // different results in each.
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        }
        while (index < chars.size)
        strings[count++] = String(chars).intern()
        // Leaves offset on the character that holds the next chunk's length.
        offset += chunkLength
        // More data remains in this segment, so the next chunk's length is read from the character
        // at offset.
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        // The second segment is finished, so the table is complete.
        if (lastBlob) break
        // switch over to the second table segment
        blob = ""
        blobLength = "".length
        // The second segment's first chunk has a preset length of 3 and its own seed; lastBlob
        // makes the next time the segment runs out end the loop.
        chunkLength = 3
        offset = -1
        seed = 49
        lastBlob = true
      }
      encryptedStrings = strings
      // Starts empty; each entry is decoded on first use.
      decryptedStrings = arrayOfNulls(14)
    }

    // Decodes the string table entry selected by the arguments and caches it.
    private fun decryptString(first: Int, second: Int, key: Int): String {
      // The slot is first xor key xor a fixed constant, cut to 16 bits; with the callers'
      // arguments it must fall in 0..13, or the array access throws.
      val slot = (first xor key xor 0xffff8f30.toInt()) and 0xffff
      // Decoding happens at most once per slot after it is cached; later calls return the stored
      // string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the raw first character selects a starting value from a fixed 256-entry
        // lookup table, and both running keys are offset by it.
        val start = when (chars[0].code and 0xff) {
          0 -> 185
          1 -> 251
          2 -> 223
          3 -> 213
          4 -> 99
          5 -> 161
          6 -> 68
          7 -> 155
          8 -> 227
          9 -> 201
          10 -> 120
          11 -> 255
          12 -> 226
          13 -> 215
          14 -> 55
          15 -> 172
          16 -> 115
          17 -> 123
          18 -> 36
          19 -> 97
          20 -> 206
          21 -> 113
          22 -> 170
          23 -> 106
          24 -> 149
          25 -> 198
          26 -> 224
          27 -> 173
          28 -> 24
          29 -> 62
          30 -> 168
          31 -> 98
          32 -> 212
          33 -> 124
          34 -> 139
          35 -> 100
          36 -> 179
          37 -> 118
          38 -> 42
          39 -> 147
          40 -> 46
          41 -> 181
          42 -> 23
          43 -> 105
          44 -> 91
          45 -> 30
          46 -> 134
          47 -> 8
          48 -> 145
          49 -> 126
          50 -> 79
          51 -> 27
          52 -> 229
          53 -> 32
          54 -> 51
          55 -> 247
          56 -> 165
          57 -> 218
          58 -> 108
          59 -> 178
          60 -> 144
          61 -> 219
          62 -> 166
          63 -> 222
          64 -> 75
          65 -> 88
          66 -> 84
          67 -> 18
          68 -> 130
          69 -> 76
          70 -> 77
          71 -> 253
          72 -> 160
          73 -> 94
          74 -> 41
          75 -> 86
          76 -> 151
          77 -> 44
          78 -> 176
          79 -> 66
          80 -> 163
          81 -> 96
          82 -> 28
          83 -> 152
          84 -> 103
          85 -> 59
          86 -> 48
          87 -> 169
          88 -> 239
          89 -> 183
          90 -> 109
          91 -> 35
          92 -> 10
          93 -> 217
          94 -> 127
          95 -> 26
          96 -> 177
          97 -> 154
          98 -> 236
          99 -> 4
          100 -> 184
          101 -> 241
          102 -> 200
          103 -> 162
          104 -> 57
          105 -> 5
          106 -> 13
          107 -> 6
          108 -> 204
          109 -> 70
          110 -> 73
          111 -> 250
          112 -> 252
          113 -> 38
          114 -> 92
          115 -> 95
          116 -> 210
          117 -> 53
          118 -> 245
          119 -> 230
          120 -> 122
          121 -> 90
          122 -> 19
          123 -> 114
          124 -> 205
          125 -> 235
          126 -> 191
          127 -> 243
          128 -> 117
          129 -> 67
          130 -> 158
          131 -> 22
          132 -> 242
          133 -> 174
          134 -> 116
          135 -> 39
          136 -> 199
          137 -> 131
          138 -> 50
          139 -> 78
          140 -> 16
          141 -> 187
          142 -> 7
          143 -> 233
          144 -> 45
          145 -> 148
          146 -> 137
          147 -> 150
          148 -> 135
          149 -> 12
          150 -> 220
          151 -> 189
          152 -> 107
          153 -> 196
          154 -> 104
          155 -> 54
          156 -> 186
          157 -> 21
          158 -> 11
          159 -> 14
          160 -> 15
          161 -> 157
          162 -> 119
          163 -> 40
          164 -> 238
          165 -> 234
          166 -> 248
          167 -> 171
          168 -> 101
          169 -> 111
          170 -> 20
          171 -> 203
          172 -> 143
          173 -> 237
          174 -> 153
          175 -> 29
          176 -> 74
          177 -> 52
          178 -> 43
          179 -> 211
          180 -> 25
          181 -> 85
          182 -> 193
          183 -> 83
          184 -> 146
          185 -> 254
          186 -> 2
          187 -> 34
          188 -> 244
          189 -> 37
          190 -> 246
          191 -> 221
          192 -> 175
          193 -> 164
          194 -> 216
          195 -> 128
          196 -> 202
          197 -> 207
          198 -> 61
          199 -> 1
          200 -> 132
          201 -> 188
          202 -> 228
          203 -> 65
          204 -> 197
          205 -> 17
          206 -> 112
          207 -> 182
          208 -> 129
          209 -> 240
          210 -> 93
          211 -> 194
          212 -> 80
          213 -> 102
          214 -> 47
          215 -> 125
          216 -> 89
          217 -> 190
          218 -> 141
          219 -> 138
          220 -> 208
          221 -> 231
          222 -> 49
          223 -> 192
          224 -> 136
          225 -> 225
          226 -> 142
          227 -> 60
          228 -> 214
          229 -> 72
          230 -> 56
          231 -> 69
          232 -> 110
          233 -> 9
          234 -> 159
          235 -> 156
          236 -> 63
          237 -> 140
          238 -> 232
          239 -> 82
          240 -> 133
          241 -> 71
          242 -> 33
          243 -> 0
          244 -> 81
          245 -> 249
          246 -> 209
          247 -> 64
          248 -> 180
          249 -> 121
          250 -> 31
          251 -> 195
          252 -> 58
          253 -> 87
          254 -> 3
          else -> 167
        }
        // Supplies two key bytes: bits 0-7 seed the even-position key and bits 8-15 seed the
        // odd-position key.
        val mixed = second xor key
        var evenKey = (mixed and 0xff) - start
        // Wraps the difference into 0..255; for example, a low byte of 10 with start 200 gives
        // -190, then 66.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - start
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, and the first character is decoded too
        // even though its raw value chose start. After each character is decoded, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so every key
        // depends on all earlier characters of the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Stored interned, so later calls for this slot return the same instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
