/*
 * Answers a command-line request to open a named dialog in the IDE host. Two stored blobs are
 * unmasked at load time into a 17-slot table. Each string the handler needs is decoded from one
 * slot on first use and cached. The requested name is compared with those decoded strings: a match
 * opens the full settings dialog or the plugin manager on the default project, or passes a decoded
 * action identifier to the starter. A null or unmatched name shows an error dialog and returns
 * exit code 1 with that message.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

// Splits the encoded blobs into length-prefixed chunks and unmasks each chunk.
private val encodedStrings: Array<String?> = run {

    // Holds one unmasked string per chunk. count fills slots in order, so the total number of
    // chunks across both blobs must be 17, the same size as the cache.
    val array: Array<String?> = arrayOfNulls<String?>(17)

    var count = 0
    // j starts at -1 and is incremented before each substring, so it always steps over one
    // position first. The first chunk of a blob has a fixed length, and each later chunk's length
    // is the character just before it.
    var j = -1
    var s = ""
    var len = s.length
    var chunkLen = 8
    var key = 15
    var lastBlob = false
    j++
    var chunk = s.substring(j, j + chunkLen)
    while (true) {
        val chars = chunk.toCharArray()
        var k = 0
        do {
            // The per-position mask repeats every 7 characters and is XORed with the blob key. For
            // example, k = 9 gives 9 % 7 = 2, so c = 24, and with key 15 the character is XORed
            // with 15 xor 24 = 23.
            val c = when (k % 7) {
                0 -> 40
                1 -> 39
                2 -> 24
                3 -> 22
                4 -> 32
                5 -> 36
                else -> 14
            }
            chars[k] = (chars[k].code xor (key xor c)).toChar()
            k++
        } while (k < chars.size)
        // Interning means equal decoded strings share one instance.
        array[count++] = (String(chars) as java.lang.String).intern()
        // j moves past the chunk onto its length prefix. If that is still inside the blob, the
        // prefix becomes the next chunkLen, and the j++ below skips the prefix before the next
        // substring.
        j += chunkLen
        if (j < len) {
            chunkLen = s[j].code
        } else if (lastBlob) {
            break
        } else {
            s = ""
            len = s.length
            chunkLen = 2
            j = -1
            key = 76
            lastBlob = true
        }
        j++
        chunk = s.substring(j, j + chunkLen)
    }
    array
}

/**
 * Parallel to encodedStrings: slot i holds the fully decoded form of encodedStrings[i] once it has
 * been requested.
 */
private val cache: Array<String?> = arrayOfNulls(17)

// Decodes the string at the slot derived from the arguments and caches it.
private fun bcStringDecoder(slot: Int, mask: Int, key: Int): String {
    // The slot number and key are combined into a 16-bit index. Callers must pass arguments for
    // which this index is below 17.
    val index = ((slot xor key) xor 13448) and 65535
    // Decoding happens only on a cache miss, so each slot is decoded at most once per successful
    // fill.
    if (cache[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // Only the low byte of the first stored character selects the starting value, so the table
        // has 256 cases, with 255 handled by else.
        val char0 = chars[0].code and 255
        val initValue = when (char0) {
            0 -> 27
            1 -> 211
            2 -> 59
            3 -> 95
            4 -> 48
            5 -> 176
            6 -> 147
            7 -> 159
            8 -> 19
            9 -> 32
            10 -> 235
            11 -> 255
            12 -> 190
            13 -> 88
            14 -> 154
            15 -> 121
            16 -> 242
            17 -> 164
            18 -> 152
            19 -> 105
            20 -> 112
            21 -> 185
            22 -> 118
            23 -> 115
            24 -> 245
            25 -> 156
            26 -> 149
            27 -> 78
            28 -> 236
            29 -> 83
            30 -> 13
            31 -> 220
            32 -> 183
            33 -> 173
            34 -> 33
            35 -> 114
            36 -> 184
            37 -> 52
            38 -> 158
            39 -> 194
            40 -> 197
            41 -> 12
            42 -> 127
            43 -> 68
            44 -> 129
            45 -> 101
            46 -> 196
            47 -> 253
            48 -> 202
            49 -> 134
            50 -> 113
            51 -> 7
            52 -> 218
            53 -> 10
            54 -> 4
            55 -> 222
            56 -> 170
            57 -> 208
            58 -> 18
            59 -> 225
            60 -> 241
            61 -> 16
            62 -> 76
            63 -> 128
            64 -> 145
            65 -> 77
            66 -> 221
            67 -> 188
            68 -> 142
            69 -> 161
            70 -> 26
            71 -> 108
            72 -> 228
            73 -> 87
            74 -> 67
            75 -> 123
            76 -> 243
            77 -> 155
            78 -> 30
            79 -> 169
            80 -> 186
            81 -> 226
            82 -> 86
            83 -> 203
            84 -> 94
            85 -> 9
            86 -> 191
            87 -> 107
            88 -> 6
            89 -> 146
            90 -> 43
            91 -> 54
            92 -> 219
            93 -> 238
            94 -> 193
            95 -> 240
            96 -> 97
            97 -> 168
            98 -> 217
            99 -> 224
            100 -> 165
            101 -> 58
            102 -> 178
            103 -> 157
            104 -> 237
            105 -> 44
            106 -> 250
            107 -> 229
            108 -> 174
            109 -> 38
            110 -> 214
            111 -> 80
            112 -> 207
            113 -> 231
            114 -> 5
            115 -> 57
            116 -> 75
            117 -> 71
            118 -> 192
            119 -> 213
            120 -> 8
            121 -> 138
            122 -> 201
            123 -> 98
            124 -> 21
            125 -> 55
            126 -> 65
            127 -> 41
            128 -> 40
            129 -> 216
            130 -> 72
            131 -> 42
            132 -> 204
            133 -> 140
            134 -> 56
            135 -> 22
            136 -> 111
            137 -> 254
            138 -> 189
            139 -> 171
            140 -> 119
            141 -> 53
            142 -> 35
            143 -> 99
            144 -> 215
            145 -> 1
            146 -> 133
            147 -> 139
            148 -> 126
            149 -> 62
            150 -> 246
            151 -> 92
            152 -> 90
            153 -> 233
            154 -> 160
            155 -> 11
            156 -> 143
            157 -> 151
            158 -> 3
            159 -> 223
            160 -> 84
            161 -> 34
            162 -> 73
            163 -> 63
            164 -> 181
            165 -> 172
            166 -> 248
            167 -> 0
            168 -> 180
            169 -> 179
            170 -> 249
            171 -> 182
            172 -> 162
            173 -> 103
            174 -> 234
            175 -> 141
            176 -> 64
            177 -> 37
            178 -> 205
            179 -> 23
            180 -> 89
            181 -> 167
            182 -> 187
            183 -> 47
            184 -> 70
            185 -> 2
            186 -> 39
            187 -> 49
            188 -> 252
            189 -> 135
            190 -> 175
            191 -> 195
            192 -> 82
            193 -> 106
            194 -> 212
            195 -> 29
            196 -> 244
            197 -> 122
            198 -> 117
            199 -> 125
            200 -> 28
            201 -> 31
            202 -> 166
            203 -> 124
            204 -> 230
            205 -> 116
            206 -> 17
            207 -> 153
            208 -> 148
            209 -> 163
            210 -> 25
            211 -> 81
            212 -> 79
            213 -> 177
            214 -> 91
            215 -> 109
            216 -> 200
            217 -> 131
            218 -> 144
            219 -> 36
            220 -> 93
            221 -> 227
            222 -> 206
            223 -> 85
            224 -> 20
            225 -> 199
            226 -> 46
            227 -> 15
            228 -> 74
            229 -> 232
            230 -> 69
            231 -> 50
            232 -> 247
            233 -> 60
            234 -> 110
            235 -> 210
            236 -> 51
            237 -> 24
            238 -> 61
            239 -> 132
            240 -> 130
            241 -> 198
            242 -> 102
            243 -> 137
            244 -> 14
            245 -> 100
            246 -> 209
            247 -> 104
            248 -> 66
            249 -> 136
            250 -> 239
            251 -> 96
            252 -> 150
            253 -> 45
            254 -> 251
            else -> 120
        }
        // seed supplies two starting bytes: its low byte for even positions and its second byte
        // for odd ones. Each has initValue subtracted and is wrapped into 0..255. For example, low
        // byte 10 with initValue 27 gives -17, corrected to 239.
        val seed = mask xor key
        val t1 = (seed and 255) - initValue
        val t2 = ((seed and 65535) ushr 8) - initValue
        val correctedT1 = if (t1 < 0) t1 + 256 else t1
        val correctedT2 = if (t2 < 0) t2 + 256 else t2
        var currentT1 = correctedT1
        var currentT2 = correctedT2
        // Two independent key streams alternate over the characters. After each character is
        // unmasked, its stream's key is rotated right by 3 bits within a byte and XORed with the
        // unmasked character. For example, key 1 rotates to 32.
        for (i in chars.indices) {
            if ((i % 2) == 0) {
                chars[i] = (chars[i].code xor currentT1).toChar()
                currentT1 = (((currentT1 ushr 3) or (currentT1 shl 5)) xor chars[i].code) and 0xFF
            } else {
                chars[i] = (chars[i].code xor currentT2).toChar()
                currentT2 = (((currentT2 ushr 3) or (currentT2 shl 5)) xor chars[i].code) and 0xFF
            }
        }
        // Later calls with the same index return this interned string without decoding again.
        cache[index] = (String(chars) as java.lang.String).intern()
    }
    return cache[index]!!
}

/**
 * Implements a suspend function type, so the CLI layer can run it as a block in a coroutine scope
 * and use the returned CliResult as the command outcome.
 */
internal class ShowRequestedDialogBlock(
    private val requestedDialog: String?,
    private val starter: ShowDialogStarter
) : suspend (CoroutineScope) -> CliResult {

    override suspend fun invoke(scope: CoroutineScope): CliResult {
        // All decoder calls below share l truncated to Int as their key. The slot numbers differ
        // only by small offsets from one base value.
        val l = 82412982095207L
        // Branches are checked in order by string equality against decoded names. A null
        // requestedDialog matches none of them and reaches the error path.
        when (requestedDialog) {
            bcStringDecoder(1149614970 + 15989, 1149614970 + 12263, l.toInt()) -> {
                // Settings are opened against the default project, not any opened project.
                val project = application.serviceAsync<ProjectManager>().defaultProject
                val groups = ShowSettingsUtilImpl.getConfigurableGroups(project, true)
                ShowSettingsUtil.getInstance().showSettingsDialog(project, *groups)
                return CliResult.OK
            }
            bcStringDecoder(1149614970 + 15988, -1149614970 - -3546, l.toInt()) -> {
                val project = application.serviceAsync<ProjectManager>().defaultProject
                val configurable = PluginManagerConfigurable()
                // disposeUIResources runs in finally, so the plugin configurable's UI is released
                // even if the dialog call throws.
                try {
                    ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
                }
                finally {
                    configurable.disposeUIResources()
                }
                return CliResult.OK
            }
            bcStringDecoder(1149614970 + 15987, -1149614970 - 9669, l.toInt()) -> {
                // This and the next two branches only forward a decoded action identifier to the
                // starter. They report OK without checking what the action did.
                starter.invokeAction(bcStringDecoder(1149614970 + 15980, -1149614970 - 5853, l.toInt()))
                return CliResult.OK
            }
            bcStringDecoder(1149614970 + 15986, -1149614970 - -9740, l.toInt()) -> {
                starter.invokeAction(bcStringDecoder(1149614970 + 15979, -1149614970 - 5358, l.toInt()))
                return CliResult.OK
            }
            bcStringDecoder(1149614970 + 15985, -1149614970 - 6650, l.toInt()) -> {
                starter.invokeAction(bcStringDecoder(1149614970 + 15978, -1149614970 - 2102, l.toInt()))
                return CliResult.OK
            }
        }
        // The error text is built from a bundle key, with the requested name or, when it is null,
        // a decoded fallback string filled in.
        val s = CodeWithMeUnattendedHostBundle.message(
            bcStringDecoder(1149614970 + 15977, 1149614970 - 4629, l.toInt()),
            requestedDialog ?: bcStringDecoder(1149614970 + 15976, -1149614970 - -14164, l.toInt())
        )
        // The dialog title comes from a decoded CommonBundle key.
        Messages.showErrorDialog(s, CommonBundle.message(bcStringDecoder(1149614970 + 15975, -1149614970 - 14113, l.toInt())))
        // Exit code 1 carries the same text that was shown in the dialog.
        return CliResult(1, s)
    }
}
