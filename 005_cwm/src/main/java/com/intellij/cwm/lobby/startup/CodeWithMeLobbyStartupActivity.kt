/*
 * Runs once per application when a project opens, and only if Code With Me is available. It
 * installs the rd logger factory, reads a port, a lobby host and a file path through a
 * reflectively looked-up static getter, and connects the project's LobbyConnectionService when a
 * port is given. When a path is given, it waits for the lobby configuration to finish loading and
 * writes the resolved lobby URI into that file. Every log text, error text and reflective argument
 * is produced by decryptString, which decodes entries of a companion string table and caches them.
 * Any failure inside execute is logged instead of thrown.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.O.v.V.LobbyConnectionService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveInvoker
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

/**
 * Registered as a ProjectActivity, so execute is called for each opened project, but the started
 * flag lets only the first call that passes the availability check do any work.
 */
class CodeWithMeLobbyStartupActivity : ProjectActivity {
  companion object {
    /**
     * Holds whatever array setFlowFlags last received; the init block sets it to null, and apart
     * from getFlowFlags nothing shown reads it.
     */
    private var flowState: IntArray? = null

    /**
     * Encoded entries, filled once by the init block; decryptString reads them by index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache that runs parallel to encryptedStrings and has the same size, 38; a null slot means
     * that entry has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    /**
     * SETTINGS_KEY and ARG_KEY are decoded eagerly at class initialization and exposed as plain
     * static fields for Java callers.
     */
    @JvmField
    val SETTINGS_KEY: String
    @JvmField
    val ARG_KEY: String
    private val LOG_CATEGORY: String

    /**
     * The table must be built before the decryptString calls at the end of this block, because
     * decryptString dereferences encryptedStrings with a non-null assertion; LOG and started are
     * declared below and so are initialized after this block.
     */
    init {
      setFlowFlags(null)

      // Builds the encoded string table from its packed segments
      val table = arrayOfNulls<String>(38)
      var count = 0
      var blob = ""
      var blobLength = "".length
      // Only the first segment has a fixed length; the length of each later segment is the code of
      // the character just before it, which the increment at the top of the loop then skips.
      var segmentLength = 43
      var offset = -1
      var blobKey = 96
      var lastBlob = false
      while (true) {
        offset++
        val segment = blob.substring(offset, offset + segmentLength).toCharArray()
        var position = 0
        do {
          // The mask repeats every 7 positions and is combined with the blob key, so the same
          // character decodes differently at different positions.
          val mask = when (position % 7) {
            0 -> 54
            1 -> 64
            2 -> 79
            3 -> 1
            4 -> 98
            5 -> 64
            else -> 98
          }
          segment[position] = (segment[position].code xor (blobKey xor mask)).toChar()
          position++
        } while (position < segment.size)
        // count tracks the next free slot; together the two blobs must yield no more than 38
        // segments or this store overflows the array.
        table[count++] = String(segment).intern()
        offset += segmentLength
        // While data remains in the current blob, the character at offset gives the next segment
        // length.
        if (offset < blobLength) {
          segmentLength = blob[offset].code
        }
        else if (!lastBlob) {
          blob = ""
          blobLength = "".length
          segmentLength = 28
          offset = -1
          blobKey = 54
          lastBlob = true
        }
        else {
          break
        }
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(38)

      val tableKey = 49071830558063L.toInt()
      SETTINGS_KEY = decryptString(1829198914, 1829188959, tableKey)
      ARG_KEY = decryptString(1829198917, -1829193650, tableKey)
      LOG_CATEGORY = decryptString(1829198916, 1829181824, tableKey)
    }

    private val LOG = logger<CodeWithMeLobbyStartupActivity>()
    private val started = AtomicBoolean(false)

    @JvmStatic
    fun setFlowFlags(flags: IntArray?) {
      flowState = flags
    }

    @JvmStatic
    fun getFlowFlags(): IntArray? {
      return flowState
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot is id xor key xor 0x390e, cut to 16 bits; the result must fall in 0..37 or the
      // array access throws.
      val index = (id xor key xor 0x390e) and 0xffff
      // Decoding happens only on the first request for a slot; later calls return the cached
      // string and ignore seed.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character selects a fixed shift from this table, which
        // is applied to both starting keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 237
          1 -> 252
          2 -> 70
          3 -> 166
          4 -> 25
          5 -> 200
          6 -> 45
          7 -> 87
          8 -> 81
          9 -> 122
          10 -> 51
          11 -> 250
          12 -> 105
          13 -> 119
          14 -> 188
          15 -> 168
          16 -> 72
          17 -> 143
          18 -> 197
          19 -> 177
          20 -> 121
          21 -> 4
          22 -> 239
          23 -> 191
          24 -> 32
          25 -> 107
          26 -> 158
          27 -> 140
          28 -> 83
          29 -> 144
          30 -> 255
          31 -> 201
          32 -> 93
          33 -> 34
          34 -> 37
          35 -> 210
          36 -> 180
          37 -> 169
          38 -> 176
          39 -> 12
          40 -> 111
          41 -> 141
          42 -> 235
          43 -> 202
          44 -> 14
          45 -> 152
          46 -> 227
          47 -> 195
          48 -> 138
          49 -> 130
          50 -> 172
          51 -> 220
          52 -> 128
          53 -> 30
          54 -> 137
          55 -> 231
          56 -> 209
          57 -> 26
          58 -> 236
          59 -> 132
          60 -> 62
          61 -> 142
          62 -> 192
          63 -> 246
          64 -> 232
          65 -> 61
          66 -> 27
          67 -> 127
          68 -> 213
          69 -> 113
          70 -> 96
          71 -> 247
          72 -> 60
          73 -> 2
          74 -> 240
          75 -> 187
          76 -> 163
          77 -> 35
          78 -> 157
          79 -> 219
          80 -> 133
          81 -> 148
          82 -> 55
          83 -> 23
          84 -> 174
          85 -> 161
          86 -> 1
          87 -> 194
          88 -> 9
          89 -> 146
          90 -> 136
          91 -> 36
          92 -> 184
          93 -> 123
          94 -> 75
          95 -> 171
          96 -> 244
          97 -> 18
          98 -> 106
          99 -> 120
          100 -> 77
          101 -> 65
          102 -> 186
          103 -> 206
          104 -> 84
          105 -> 109
          106 -> 242
          107 -> 8
          108 -> 238
          109 -> 233
          110 -> 92
          111 -> 193
          112 -> 116
          113 -> 182
          114 -> 112
          115 -> 156
          116 -> 214
          117 -> 151
          118 -> 154
          119 -> 181
          120 -> 68
          121 -> 229
          122 -> 80
          123 -> 103
          124 -> 11
          125 -> 245
          126 -> 110
          127 -> 88
          128 -> 135
          129 -> 223
          130 -> 196
          131 -> 31
          132 -> 74
          133 -> 57
          134 -> 78
          135 -> 114
          136 -> 175
          137 -> 221
          138 -> 199
          139 -> 164
          140 -> 63
          141 -> 249
          142 -> 67
          143 -> 155
          144 -> 47
          145 -> 91
          146 -> 79
          147 -> 173
          148 -> 117
          149 -> 216
          150 -> 15
          151 -> 22
          152 -> 42
          153 -> 102
          154 -> 234
          155 -> 7
          156 -> 40
          157 -> 101
          158 -> 230
          159 -> 100
          160 -> 89
          161 -> 13
          162 -> 243
          163 -> 204
          164 -> 0
          165 -> 85
          166 -> 59
          167 -> 208
          168 -> 64
          169 -> 73
          170 -> 108
          171 -> 97
          172 -> 90
          173 -> 212
          174 -> 131
          175 -> 5
          176 -> 147
          177 -> 207
          178 -> 104
          179 -> 198
          180 -> 254
          181 -> 71
          182 -> 150
          183 -> 167
          184 -> 3
          185 -> 218
          186 -> 76
          187 -> 99
          188 -> 95
          189 -> 118
          190 -> 162
          191 -> 185
          192 -> 24
          193 -> 46
          194 -> 39
          195 -> 6
          196 -> 19
          197 -> 125
          198 -> 165
          199 -> 44
          200 -> 115
          201 -> 33
          202 -> 226
          203 -> 253
          204 -> 52
          205 -> 124
          206 -> 54
          207 -> 178
          208 -> 58
          209 -> 205
          210 -> 241
          211 -> 215
          212 -> 179
          213 -> 69
          214 -> 170
          215 -> 217
          216 -> 20
          217 -> 160
          218 -> 56
          219 -> 28
          220 -> 49
          221 -> 225
          222 -> 251
          223 -> 228
          224 -> 17
          225 -> 86
          226 -> 139
          227 -> 82
          228 -> 29
          229 -> 159
          230 -> 126
          231 -> 10
          232 -> 48
          233 -> 53
          234 -> 153
          235 -> 98
          236 -> 149
          237 -> 38
          238 -> 183
          239 -> 203
          240 -> 189
          241 -> 222
          242 -> 145
          243 -> 66
          244 -> 16
          245 -> 224
          246 -> 129
          247 -> 43
          248 -> 50
          249 -> 211
          250 -> 134
          251 -> 248
          252 -> 41
          253 -> 21
          254 -> 94
          else -> 190
        }
        // The even-position key comes from the low byte of seed xor key and the odd-position key
        // from its second byte, each reduced by shift and wrapped into 0..255. For example, a low
        // byte of 10 with a shift of 20 gives -10, then 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own running key. After every decoded character,
        // that key is rotated right by 3 within 8 bits and xored with the decoded character; key 1
        // rotates to 32 before the xor. Each character therefore depends on every earlier one of
        // the same parity, so an entry can only be decoded from its start.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Each step depends on the one before it: availability, then the once-only flag, then global
   * setup, then the three getter values, then optional connection, and finally the optional file
   * write.
   */
  override suspend fun execute(project: Project) {
    // The same constant is passed as the method-lookup seed and, cut to Int, serves as the key for
    // every decryptString call below.
    val callSeed = 64651777348765L
    val stringKey = callSeed.toInt()
    try {
      // Returning here leaves started unset, so a later project can still run the activity once
      // Code With Me becomes available.
      if (!CodeWithMeAvailabilityService.isAvailable()) {
        return
      }
      // getAndSet lets exactly one caller continue, even when several projects open at once; the
      // flag stays set even if a later step fails.
      if (started.getAndSet(true)) return

      // Route rd logging through IdeaRdLoggerFactor
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)

      // Allow inplace refactoring balloons in headless mode
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // All three values use the same method lookup with a different packed argument; invoke
      // receives a null receiver, so the target must be static.
      val portArgs = ReflectiveInvoker.packArgs(decryptString(-365351533, 365334451, stringKey))
      val portGetter = ReflectiveInvoker.lookupMethod(1540985756905535628L, callSeed)
      val preferencesPort = try {
        portGetter.invoke(null, *portArgs) as String?
      }
      catch (e: InvocationTargetException) {
        // The wrapped cause is rethrown so that the outer handler logs the real failure rather
        // than the reflection wrapper.
        throw e.targetException
      }
      // A missing or non-numeric value gives null, which skips the lobby connection below.
      val port = preferencesPort?.toIntOrNull()

      val hostArgs = ReflectiveInvoker.packArgs(decryptString(-365351534, 365333737, stringKey))
      val hostGetter = ReflectiveInvoker.lookupMethod(1540985756905535628L, callSeed)
      val lobbyHost = try {
        hostGetter.invoke(null, *hostArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val pathArgs = ReflectiveInvoker.packArgs(decryptString(-365351535, 365343382, stringKey))
      val pathGetter = ReflectiveInvoker.lookupMethod(1540985756905535628L, callSeed)
      val hostCodePathValue = try {
        pathGetter.invoke(null, *pathArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // A relative path is resolved against the process working directory before use.
      val hostCodePath = hostCodePathValue?.let { Path.of(it).toAbsolutePath() }
      // A port and a host code path are mutually exclusive; check throws IllegalStateException,
      // which the outer catch logs.
      check(port == null || hostCodePath == null) {
        decryptString(-365351536, -365345864, stringKey)
      }

      if (port != null) {
        LOG.info(decryptString(-365351529, 365358549, stringKey) + port + decryptString(-365351530, -365347755, stringKey) + lobbyHost)

        val service = LobbyConnectionService.getInstance(project)
        // When no host was supplied, a built-in default host string is used.
        service.connect(lobbyHost ?: decryptString(-365351531, -365343004, stringKey), port)
      }

      // Without a path there is nothing to write, so the activity ends after the optional
      // connection.
      if (hostCodePath == null) {
        return
      }
      LOG.info(decryptString(-365351532, -365360317, stringKey) + hostCodePath)

      val hostCodeFileExists = Files.exists(hostCodePath)
      if (hostCodeFileExists) {
        // An existing host code file is moved to a temporary file and deleted
        LOG.info("$hostCodePath" + decryptString(-365351525, -365342195, stringKey))
        // The temporary file is created in the same directory as the target, so the move stays
        // inside one directory; REPLACE_EXISTING is required because createTempFile has already
        // created the destination.
        val tempFile = Files.createTempFile(hostCodePath.parent, "", decryptString(-365351526, -365336223, stringKey)).toAbsolutePath()
        Files.move(hostCodePath, tempFile, StandardCopyOption.REPLACE_EXISTING)
        LOG.info(decryptString(-365351521, 365336797, stringKey) + hostCodePath + decryptString(-365351522, 365344343, stringKey) + tempFile)
        Files.delete(tempFile)
        LOG.info(decryptString(-365351523, 365357278, stringKey) + tempFile)
      }

      // A null service means the class could not be resolved, so the thrown message includes the
      // class name, its class loader and the current client id.
      val codeWithMeSystemSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                                     ?: throw RuntimeException(decryptString(-365351524, 365358145, stringKey) + CodeWithMeSystemSettings::class.java.name +
                                                               decryptString(-365351549, -365345120, stringKey) + CodeWithMeSystemSettings::class.java.classLoader +
                                                               decryptString(-365351550, 365337286, stringKey) + ClientId.currentOrNull + ")")

      val flow = codeWithMeSystemSettings.currentConfig
      // Suspends until the configuration flow emits its first value that is not Loading.
      val currentConfig = flow.first { it !is LobbyServerConfiguration.Loading }

      // Disabled and Enterprise configurations end the run through error; only Public yields a
      // URI.
      val actualLobbyURI: URI = when (currentConfig) {
        LobbyServerConfiguration.Disabled -> error(decryptString(-365351551, 365334456, stringKey))
        is LobbyServerConfiguration.Enterprise -> error(decryptString(-365351552, -365351800, stringKey))
        is LobbyServerConfiguration.Public -> {
          // An editable URL that equals the default lobby URL is logged as an error, and a
          // replacement URL is stored through the settings service.
          if (currentConfig.url.isEditable && currentConfig.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            LOG.error(decryptString(-365351545, 365357971, stringKey))
            val service = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                          ?: throw RuntimeException(decryptString(-365351546, -365363004, stringKey) + CodeWithMeSystemSettings::class.java.name +
                                                    decryptString(-365351547, 365348529, stringKey) + CodeWithMeSystemSettings::class.java.classLoader +
                                                    decryptString(-365351548, -365353249, stringKey) + ClientId.currentOrNull + ")")
            service.setLobbyUrlToPropertiesComponent(URL(decryptString(-365351541, -365339017, stringKey)))
          }
          LOG.info(decryptString(-365351543, 365357888, stringKey) + currentConfig.url.serverURL)
          // Blocks for up to one minute waiting for the connection service's lobby URL; a timeout
          // or failure reaches the outer catch.
          val fut = LobbyConnectionService.getInstance(project).getLobbyUrl().toCompletableFuture()
          fut[1L, TimeUnit.MINUTES]
        }
        LobbyServerConfiguration.Loading -> error(decryptString(-365351542, 365332763, stringKey))
      }
      LOG.info(decryptString(-365351544, 365335089, stringKey) + actualLobbyURI + decryptString(-365351537, -365340344, stringKey) + hostCodePath)

      // Creates the file, or truncates an existing one, and writes the URI as text in UTF-8.
      hostCodePath.writeText(actualLobbyURI.toString())
      LOG.info(decryptString(-365351539, -365354835, stringKey) + actualLobbyURI + decryptString(-365351540, 365346743, stringKey) + hostCodePath)
    }
    catch (e: Throwable) {
      // Catches every Throwable from the steps above and logs it with its message and stack trace,
      // so execute itself returns normally.
      Logger.getInstance(javaClass).error(decryptString(-365351501, 365358236, stringKey) + e.message, e)
    }
  }
}
