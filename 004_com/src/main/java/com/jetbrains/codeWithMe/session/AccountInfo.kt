/*
 * AccountInfo is a serializable record of an account: a required name and optional email,
 * username, token, url and description. Its toString joins every field value with label text that
 * is not written as literals but fetched by index from a companion table. The companion's init
 * runs first and fills encodedStrings by splitting and XOR-decoding length-prefixed blobs.
 * decodeString$fl then fully decodes one entry on first request and caches it in decodedStrings,
 * so each label is decoded at most once.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer for this class; because the nullable fields default
 * to null, input may omit them when decoding.
 */
@Serializable
data class AccountInfo(
  val name: String,
  val email: String? = null,
  val username: String? = null,
  val token: String? = null,
  val url: String? = null,
  val description: String? = null
) {
  /**
   * Each label comes from decodeString$fl: the first and third arguments pick the table slot, and
   * the second and third seed the character keys. Field values are concatenated as they are, so a
   * null field appears as the text "null".
   */
  override fun toString(): String {
    // key.toInt() keeps only the low 32 bits of this Long, and every label call receives that same
    // value as keyC.
    val key = 16254147348440L
    return `decodeString$fl`(1991084370 + 9751, -1991084370 - -365, key.toInt()) + name + `decodeString$fl`(1991084370 + 9750, -1991084370 - 12777, key.toInt()) + email + `decodeString$fl`(1991084370 + 9757, -1991084370 - -250, key.toInt()) + username + `decodeString$fl`(1991084370 + 9756, -1991084370 - 26535, key.toInt()) + token + `decodeString$fl`(1991084370 + 9755, -1991084370 - -1577, key.toInt()) + url + `decodeString$fl`(1991084370 + 9754, 1991084370 + 4829, key.toInt()) + description + ""
  }

  companion object {
    /**
     * Both arrays have 11 slots. An index from decodeString$fl outside 0..10 throws, and so does
     * an init that produces more than 11 chunks.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(11)
    private val decodedStrings: Array<String?> = arrayOfNulls(11)
    /**
     * The loop walks the first blob while phase is -1, then loads a second blob and sets phase to
     * 0. It stops only when the end of a blob is reached during phase 0.
     */
    init {
      // The blobs hold length-prefixed chunks; each chunk is XORed with the blob key and a 7-step cycle.
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The code of this Char is the length of the first chunk. Each later length is read from the
      // blob character that follows the previous chunk.
      var chunkLength = '\t'
      var position = -1
      var blobKey = 107
      var phase = -1
      position++
      var chunk = blob.substring(position, position + chunkLength.code)
      while (true) {
        val toCharArray: CharArray = chunk.toCharArray()
        var k = 0
        // Being a do-while, the body runs before the size check, so a zero-length chunk would fail
        // on index 0.
        do {
          // The mask cycles every 7 positions. For example, k = 8 gives 8 % 7 = 1, so that
          // character is XORed with blobKey xor 34.
          toCharArray[k] = (toCharArray[k].code xor (blobKey xor when (k % 7) {
              0 -> 125
              1 -> 34
              2 -> 51
              3 -> 114
              4 -> 96
              5 -> 18
              else -> 70
            })).toChar()
          k++
        } while (k < toCharArray.size)
        val intern = String(toCharArray).intern()
        encodedStrings[count++] = intern
        // After this step position sits on the next chunk's length prefix. The position++ further
        // down skips that prefix before the substring is taken.
        position += chunkLength.code
        if (position < blobLength) {
          chunkLength = blob[position]
        } else if (phase == 0) {
          break
        } else {
          // The second blob uses its own key, 12, and a first chunk length of 6.
          blob = ""
          blobLength = blob.length
          chunkLength = '\u0006'
          position = -1
          blobKey = 12
          phase = 0
        }
        position++
        chunk = blob.substring(position, position + chunkLength.code)
      }
    }

    /**
     * The slot is (keyA xor keyC xor 26803) masked to 16 bits, and it must land in 0..10. The
     * result is cached, so repeated calls with the same slot return the same interned String.
     */
    private fun `decodeString$fl`(keyA: Int, keyB: Int, keyC: Int): String {
      val index = (keyA xor keyC xor 26803) and 65535
      if (decodedStrings[index] == null) {
        val toCharArray = encodedStrings[index]!!.toCharArray()
        // The low byte of the stored first character selects a shift from the table below. The
        // table lists 0..254 explicitly, and the remaining value, 255, falls to the else branch
        // and gives 204.
        val entry = 255 and toCharArray[0].code
        val shift =  when (entry) {
          0 -> 38
          1 -> 92
          2-> 56
          3 -> 232
          4 -> 234
          5 -> 78
          6 ->4
          7 ->45
          8 -> 134
          9 -> 202
          10 -> 99
          11 -> 88
          12 -> 24
          13 -> 95
          14 -> 101
          15 -> 193
          16 -> 212
          17 -> 146
          18 -> 137
          19 -> 71
          20 -> 9
          21 -> 43
          22 -> 36
          23 -> 188
          24 -> 64
          25 -> 239
          26 -> 73
          27 -> 216
          28 -> 53
          29 -> 83
          30 -> 51
          31 ->6
          32 ->18
          33 -> 81
          34 ->20
          35 -> 170
          36 -> 59
          37 -> 205
          38 -> 253
          39 -> 41
          40 -> 246
          41 -> 238
          42 -> 203
          43 ->8
          44 ->76
          45 -> 195
          46 -> 215
          47 -> 108
          48 -> 60
          49 ->77
          50 -> 174
          51 -> 187
          52 ->5
          53 -> 117
          54 -> 231
          55 -> 167
          56 -> 23
          57 -> 218
          58 -> 226
          59 -> 110
          60 -> 245
          61 -> 141
          62 ->3
          63 -> 248
          64 -> 255
          65 -> 19
          66 -> 182
          67 -> 142
          68 -> 198
          69 -> 158
          70 ->14
          71 -> 87
          72 ->13
          73 -> 177
          74 -> 114
          75 -> 227
          76 -> 15
          77 -> 122
          78 -> 164
          79 -> 126
          80 -> 42
          81 -> 90
          82 -> 120
          83 -> 121
          84 -> 201
          85 -> 132
          86 -> 145
          87 -> 254
          88 -> 252
          89 -> 44
          90 -> 58
          91 -> 127
          92 -> 39
          93 -> 213
          94 -> 82
          95 -> 250
          96 -> 156
          97 -> 199
          98 -> 171
          99 -> 220
          100 -> 247
          101 -> 94
          102 -> 123
          103-> 109
          104 -> 31
          105 -> 29
          106 -> 66
          107 ->61
          108 -> 159
          109 -> 68
          110 -> 219
          111 -> 89
          112 -> 37
          113 -> 221
          114 -> 155
          115 -> 54
          116 ->75
          117 -> 157
          118 -> 98
          119 -> 131
          120 ->57
          121 -> 183
          122 ->80
          123 ->16
          124 -> 27
          125 -> 62
          126 -> 144
          127 -> 211
          128 -> 47
          129 -> 163
          130 -> 2
          131 -> 52
          132 -> 79
          133 -> 104
          134 -> 240
          135 -> 1
          136 -> 133
          137 -> 173
          138 -> 229
          139 -> 151
          140 ->17
          141 -> 242
          142 -> 184
          143 -> 251
          144 -> 85
          145 -> 106
          146 -> 40
          147 ->65
          148 -> 105
          149 -> 46
          150 -> 96
          151 -> 55
          152 -> 194
          153 -> 136
          154 -> 237
          155 -> 178
          156 -> 70
          157 -> 186
          158 -> 161
          159 -> 30
          160 -> 107
          161 ->11
          162 -> 118
          163 -> 180
          164 -> 166
          165 -> 115
          166 -> 103
          167 -> 21
          168 -> 25
          169 ->28
          170 ->22
          171 -> 84
          172 -> 69
          173 -> 129
          174 -> 192
          175 -> 124
          176 -> 233
          177 -> 196
          178 -> 140
          179 -> 48
          180 -> 208
          181 -> 153
          182 -> 230
          183 -> 214
          184 -> 168
          185 -> 74
          186 -> 113
          187 -> 210
          188 -> 135
          189 -> 0
          190 -> 10
          191 -> 209
          192 -> 7
          193 -> 172
          194 -> 112
          195 -> 152
          196 -> 139
          197 -> 50
          198 -> 243
          199 -> 91
          200 -> 225
          201 -> 223
          202 -> 93
          203-> 67
          204 -> 97
          205 -> 181
          206 ->34
          207 ->12
          208 -> 175
          209 -> 130
          210 -> 197
          211 -> 86
          212 -> 33
          213 -> 148
          214 -> 143
          215 -> 63
          216 -> 162
          217 -> 150
          218 -> 128
          219 -> 249
          220 -> 165
          221 -> 149
          222 -> 236
          223 -> 217
          224 -> 179
          225 -> 32
          226 ->235
          227 -> 207
          228 -> 241
          229 -> 176
          230 -> 72
          231 -> 169
          232 -> 154
          233 -> 206
          234 -> 200
          235 -> 185
          236 -> 102
          237 -> 222
          238 -> 111
          239 -> 119
          240 -> 49
          241 -> 35
          242 -> 26
          243 -> 116
          244 -> 100
          245 -> 147
          246 -> 125
          247 -> 189
          248 -> 244
          249 -> 228
          250 -> 191
          251-> 190
          252 -> 160
          253 -> 224
          254 -> 138

          else              -> 204
        }
        // evenKey comes from the low byte of keyMix and oddKey from its second byte, each minus
        // the shift and wrapped into 0..255. For example, a low byte of 10 with a shift of 38
        // gives -28, which becomes 228.
        val keyMix = keyB xor keyC
        var evenKey = (keyMix and 255) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((keyMix and 65535) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own rolling key, fed back from the decoded char.
        var k = 0
        // Decoding starts at index 0, so the character that chose the shift is decoded as well.
        while (k < toCharArray.size) {
          val s = toCharArray[k]
          if (k % 2 == 0) {
            toCharArray[k] = (s.code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the just-decoded
            // character. For example, evenKey 1 rotates to 32 before that XOR. The and 255 keeps
            // the key in byte range.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor toCharArray[k].code) and 255
          } else {
            toCharArray[k] = (s.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor toCharArray[k].code) and 255
          }
          k++
        }
        // Later calls for this slot skip decoding entirely.
        decodedStrings[index] = String(toCharArray).intern()
      }
      // The !! cannot fail here, because the slot was either already non-null or was filled just
      // above.
      return decodedStrings[index]!!
    }
  }
}
