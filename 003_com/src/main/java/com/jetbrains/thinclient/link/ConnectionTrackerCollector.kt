/*
 * Consumes a flow of LinkCommand values and keeps at most one running connection process in the
 * shared lastConnection reference. A Disconnect cancels and joins that process's job and clears
 * the reference. A NewConnection either sends the new URI to the running process through its
 * urlFlow, or, when no active job exists, calls ConnectionService.connect and, for a
 * ClientSession2 result, launches a tracker coroutine in scope that shares that urlFlow. The
 * failure results are logged and stop the outer loop through terminate. Log texts come from a
 * string table that the companion unpacks once and decodes lazily by index.
 */
package com.jetbrains.thinclient.link

import com.intellij.platform.split.connection.v.V
import com.jetbrains.thinclient.connection.ClientState
import com.jetbrains.thinclient.connection.ConnectionService
import com.jetbrains.thinclient.connection2.RecentUriRegistry
import com.jetbrains.thinclient.session.ClientSession2
import com.jetbrains.thinclient.connection.session.Refused
import com.jetbrains.thinclient.connection.session.Unreachable
import com.jetbrains.thinclient.connection.session.VersionMismatch
import com.jetbrains.thinclient.link.LinkConnectionLoop.ConnectionProcess
import com.jetbrains.thinclient.link.LinkConnectionLoop.Disconnect
import com.jetbrains.thinclient.link.LinkConnectionLoop.NewConnection
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

/**
 * lastConnection and lastLink are references shared with LinkConnectionLoop. Each get followed by
 * a set below is two separate operations, so the logic relies on emit calls not overlapping, which
 * the Flow collection contract provides.
 */
internal class ConnectionTrackerCollector(
  private val lastConnection: AtomicReference<ConnectionProcess?>,
  private val lastLink: AtomicReference<URI?>,
  private val outer: LinkConnectionLoop,
  private val scope: CoroutineScope,
) : FlowCollector<LinkCommand> {

  override suspend fun emit(request: LinkCommand) {
    // Only the low 32 bits of this constant are used: toInt() is passed as the key to every
    // decrypt call, where it enters both the table index and the character keys.
    val stringKey = 117432928644221L
    // Here's the logic of handling what we can handle based on lastConnection phase and current lastLink
    when (request) {
      is Disconnect -> {
        LinkConnectionLoop.logger.info(decrypt(-67153172, -67166001, stringKey.toInt()))
        // cancelAndJoin suspends until the job has completed, so the tracker is fully finished
        // before the reference is cleared. With no process stored, the ?. skips the call.
        lastConnection.get()?.job?.cancelAndJoin()
        // After clearing, the next NewConnection opens a fresh connection instead of redirecting a
        // finished one.
        lastConnection.set(null)
        return
      }
      is NewConnection -> {
        val newLink = request.url

        // Only a changed URI triggers the V.g.O().O(false) call and updates lastLink. Repeating
        // the same URI leaves both untouched.
        if (lastLink.get() != newLink) {
          V.g.O().O(false)
          lastLink.set(newLink)
        }

        val lastConnectionValue = lastConnection.get()
        // A stored process whose job is no longer active counts as no process, so a completed or
        // cancelled job falls through to a new connect.
        if (lastConnectionValue != null && lastConnectionValue.job.isActive) {
          lastConnectionValue.urlFlow.let { urlFlow ->
            LinkConnectionLoop.logger.info(
              decrypt(-67153171, -67152116, stringKey.toInt()) + urlFlow.value.uri +
                  decrypt(-67153170, -67149093, stringKey.toInt()) + newLink
            )
            // Redirects instead of reconnecting: this is the same flow object that was given to
            // the tracker launched in the ClientSession2 branch.
            urlFlow.value = ClientState(newLink)
          }

          return
        }
        // The arguments pair the loop's userName with the requested URI.
        val connectionArguments = ConnectionFlowArguments(outer.userName, newLink)

        // Each of the three failure kinds logs and calls outer.terminate. None of them changes
        // lastConnection, which is either null or holds an inactive job at this point.
        when (val connection = ConnectionService.connect(connectionArguments)) {
          is Unreachable -> {
            // Logs the current connection from RecentUriRegistry, not newLink.
            LinkConnectionLoop.logger.info(
              decrypt(-67153169, -67149772, stringKey.toInt()) + RecentUriRegistry.instance.current().connection().O()
            )
            outer.terminate()
            return
          }

          is Refused -> {
            LinkConnectionLoop.logger.error(decrypt(-67153176, -67143809, stringKey.toInt()) + newLink)
            outer.terminate()
            return
          }

          is VersionMismatch -> {
            // The message includes both the clientBuild and the serverBuild reported by the
            // mismatch.
            LinkConnectionLoop.logger.error(
              decrypt(-67153175, -67152758, stringKey.toInt()) + connection.clientBuild +
                  decrypt(-67153174, 67149069, stringKey.toInt()) + connection.serverBuild
            )
            outer.terminate()
            return
          }

          is ClientSession2 -> {
            LinkConnectionLoop.logger.info(decrypt(-67153173, 67159739, stringKey.toInt()))

            // The flow starts at the requested URI. Later NewConnection requests arriving while
            // the job is active replace this value.
            val urlFlow = MutableStateFlow(ClientState(newLink))

            // The flow and the job are stored together so that both the redirect branch and
            // Disconnect can reach them. launch returns at once, so emit does not wait for the
            // tracker.
            this.lastConnection.set(
              ConnectionProcess(
                urlFlow,
                this.scope.launch(
                  CoroutineName(decrypt(-67153180, -67173808, stringKey.toInt())),
                  block = LinkConnectionLoopRunConnectionTrackerLoopClosure3x1(outer, urlFlow, connection)
                )
              )
            )
          }
        }
      }
    }
  }

  /**
   * Holds the string table shared by all instances. It is built once when the companion is first
   * used.
   */
  private companion object {
    /**
     * Raw chunks produced by init, indexed by the value that decrypt computes.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings. A null slot means that entry has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the encoded string table: length-prefixed chunks from two blocks, each xor-masked
    init {
      // Ten slots. count grows by one per chunk, so more than ten chunks across both blocks would
      // overflow the array.
      val strings = arrayOfNulls<String>(10)
      var count = 0
      var data = ""
      var dataLength = data.length
      // Length of the first chunk. Each later length is read from the single character that
      // precedes its chunk.
      var chunkLength = '6'.code
      var key = 66
      var lastBlock = false
      var index = -1
      while (true) {
        // Moves past the length character, or from -1 to 0 at the start of a block, to the first
        // character of the chunk.
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        var pos = 0
        do {
          // Each character is xored with key xor a mask picked by its position modulo 7, so the
          // pattern repeats every seven characters. For example, position 8 gives 8 % 7 = 1, which
          // selects mask 6, and with key 66 it xors 66 xor 6 = 68.
          val mask = when (pos % 7) {
            0 -> 59
            1 -> 6
            2 -> 33
            3 -> 88
            4 -> 83
            5 -> 88
            else -> 49
          }
          chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        strings[count++] = String(chars).intern()
        index += chunkLength
        // If characters remain in the current block, the next chunk's length is read and the loop
        // continues within that block.
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        // When the first block is used up, the second block is loaded with its own first length
        // and key 52. When the second block is used up, the loop ends.
        if (lastBlock) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = '\u000f'.code
        index = -1
        key = 52
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(10)
    }

    // Decodes an encoded string constant on first use and caches the result
    private fun decrypt(
      id: Int,
      seed: Int,
      key: Int,
    ): String {
      // The id, the caller's key and a fixed constant are xored and masked to 16 bits. Only
      // results 0 to 9 exist in the table, so callers must pass id and key pairs that map into
      // that range.
      val index = (id xor key xor 0x7e91) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()

        // The low byte of the first stored character selects an offset from a 255-entry table,
        // covering codes 0 to 254. Code 255 falls to 83.
        val offset = when (chars[0].code and 0xff) {
          0 -> 139
          1 -> 74
          2 -> 200
          3 -> 152
          4 -> 64
          5 -> 55
          6 -> 48
          7 -> 129
          8 -> 177
          9 -> 41
          10 -> 198
          11 -> 46
          12 -> 179
          13 -> 18
          14 -> 133
          15 -> 151
          16 -> 52
          17 -> 147
          18 -> 156
          19 -> 136
          20 -> 144
          21 -> 238
          22 -> 169
          23 -> 8
          24 -> 202
          25 -> 150
          26 -> 185
          27 -> 254
          28 -> 242
          29 -> 210
          30 -> 163
          31 -> 82
          32 -> 42
          33 -> 90
          34 -> 142
          35 -> 212
          36 -> 85
          37 -> 162
          38 -> 220
          39 -> 99
          40 -> 107
          41 -> 247
          42 -> 88
          43 -> 105
          44 -> 31
          45 -> 135
          46 -> 178
          47 -> 145
          48 -> 175
          49 -> 141
          50 -> 182
          51 -> 95
          52 -> 30
          53 -> 101
          54 -> 24
          55 -> 98
          56 -> 35
          57 -> 26
          58 -> 96
          59 -> 13
          60 -> 127
          61 -> 255
          62 -> 71
          63 -> 36
          64 -> 116
          65 -> 215
          66 -> 114
          67 -> 186
          68 -> 209
          69 -> 184
          70 -> 70
          71 -> 102
          72 -> 39
          73 -> 235
          74 -> 63
          75 -> 128
          76 -> 213
          77 -> 199
          78 -> 250
          79 -> 221
          80 -> 146
          81 -> 140
          82 -> 251
          83 -> 164
          84 -> 21
          85 -> 14
          86 -> 176
          87 -> 231
          88 -> 75
          89 -> 10
          90 -> 206
          91 -> 190
          92 -> 196
          93 -> 113
          94 -> 89
          95 -> 65
          96 -> 1
          97 -> 233
          98 -> 6
          99 -> 61
          100 -> 84
          101 -> 153
          102 -> 134
          103 -> 201
          104 -> 60
          105 -> 78
          106 -> 106
          107 -> 47
          108 -> 241
          109 -> 132
          110 -> 118
          111 -> 154
          112 -> 229
          113 -> 62
          114 -> 57
          115 -> 103
          116 -> 188
          117 -> 194
          118 -> 67
          119 -> 9
          120 -> 197
          121 -> 207
          122 -> 130
          123 -> 33
          124 -> 246
          125 -> 97
          126 -> 45
          127 -> 15
          128 -> 122
          129 -> 72
          130 -> 126
          131 -> 208
          132 -> 43
          133 -> 203
          134 -> 222
          135 -> 40
          136 -> 22
          137 -> 245
          138 -> 2
          139 -> 25
          140 -> 160
          141 -> 253
          142 -> 232
          143 -> 149
          144 -> 109
          145 -> 225
          146 -> 248
          147 -> 249
          148 -> 92
          149 -> 155
          150 -> 143
          151 -> 110
          152 -> 27
          153 -> 54
          154 -> 159
          155 -> 59
          156 -> 76
          157 -> 192
          158 -> 11
          159 -> 56
          160 -> 216
          161 -> 137
          162 -> 125
          163 -> 117
          164 -> 167
          165 -> 195
          166 -> 44
          167 -> 223
          168 -> 205
          169 -> 158
          170 -> 244
          171 -> 219
          172 -> 73
          173 -> 91
          174 -> 7
          175 -> 58
          176 -> 77
          177 -> 23
          178 -> 161
          179 -> 123
          180 -> 239
          181 -> 189
          182 -> 172
          183 -> 181
          184 -> 5
          185 -> 69
          186 -> 38
          187 -> 0
          188 -> 124
          189 -> 94
          190 -> 111
          191 -> 187
          192 -> 50
          193 -> 226
          194 -> 240
          195 -> 66
          196 -> 230
          197 -> 28
          198 -> 29
          199 -> 37
          200 -> 51
          201 -> 165
          202 -> 252
          203 -> 53
          204 -> 104
          205 -> 218
          206 -> 112
          207 -> 211
          208 -> 193
          209 -> 138
          210 -> 93
          211 -> 81
          212 -> 180
          213 -> 86
          214 -> 34
          215 -> 224
          216 -> 100
          217 -> 191
          218 -> 217
          219 -> 174
          220 -> 173
          221 -> 3
          222 -> 148
          223 -> 115
          224 -> 19
          225 -> 214
          226 -> 227
          227 -> 168
          228 -> 68
          229 -> 49
          230 -> 204
          231 -> 157
          232 -> 236
          233 -> 17
          234 -> 228
          235 -> 234
          236 -> 80
          237 -> 4
          238 -> 79
          239 -> 170
          240 -> 20
          241 -> 237
          242 -> 119
          243 -> 166
          244 -> 12
          245 -> 171
          246 -> 120
          247 -> 243
          248 -> 87
          249 -> 108
          250 -> 183
          251 -> 121
          252 -> 131
          253 -> 32
          254 -> 16
          else -> 83
        }
        // Two starting keys come from seed xor key: the low byte is used for even positions and
        // the second byte for odd positions. Each is reduced by offset modulo 256. For example, a
        // low byte of 10 with offset 20 gives -10, which the wrap-around turns into 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters alternate between the two keys. After each character, its key is rotated
        // right by 3 within eight bits and xored with the decoded character, so each output
        // depends on every earlier character of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with the same index return this cached, interned string without decoding
        // again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
