/*
 * Picks the ToolWindowExtractorMode the backend applies to a tool window id within a client
 * project session. Candidates are tried in a fixed order: a registry override, the mode of a found
 * view-model extractor, the first matching ToolWindowExtractorEP entry, PER_CLIENT for a
 * ViewModelToolWindowFactory, then built-in per-id defaults that depend on whether the app session
 * is the controller. Every built-in id, registry key and bundle key compared here comes from a
 * 25-slot string table filled in init and turned into text on demand by decodeString. The same
 * table also serves isSafeToolWindow and supportedToolWindowsList.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
    // Per-position keys used to unpack the encoded string table
    private val CHUNK_KEYS = intArrayOf(25, 24, 18, 32, 78, 34, 8)

    // Seed table indexed by the first character of an encoded string
    private val SEED_TABLE = intArrayOf(
        192, 199, 174, 172, 132, 194, 71, 38, 180, 157,
        70, 72, 255, 244, 96, 22, 139, 78, 160, 7,
        203, 184, 100, 101, 243, 196, 149, 123, 163, 115,
        248, 187, 20, 218, 103, 114, 155, 204, 91, 219,
        119, 2, 42, 188, 86, 129, 137, 116, 226, 111,
        64, 31, 73, 80, 53, 229, 191, 60, 41, 167,
        150, 144, 93, 109, 56, 173, 126, 6, 75, 215,
        54, 252, 213, 84, 106, 224, 206, 59, 154, 151,
        178, 189, 153, 131, 95, 110, 142, 195, 98, 52,
        33, 48, 207, 23, 36, 97, 79, 245, 9, 250,
        202, 14, 208, 201, 108, 90, 138, 146, 50, 253,
        238, 254, 247, 35, 94, 169, 13, 32, 89, 40,
        156, 176, 58, 57, 179, 183, 227, 143, 102, 212,
        128, 118, 234, 140, 168, 175, 134, 222, 92, 88,
        15, 200, 121, 28, 19, 117, 105, 5, 223, 240,
        217, 239, 166, 82, 27, 190, 44, 235, 107, 62,
        246, 83, 237, 210, 127, 69, 61, 99, 104, 136,
        16, 24, 21, 113, 171, 34, 185, 230, 17, 29,
        0, 45, 55, 232, 214, 147, 182, 124, 81, 68,
        65, 231, 25, 37, 1, 46, 225, 47, 193, 74,
        122, 135, 197, 145, 209, 12, 87, 141, 133, 220,
        3, 162, 158, 10, 26, 66, 205, 125, 30, 130,
        11, 148, 177, 186, 77, 228, 63, 4, 233, 112,
        221, 43, 49, 18, 236, 51, 76, 211, 120, 152,
        216, 165, 8, 39, 198, 164, 249, 161, 242, 241,
        251, 67, 170, 181, 159, 85
    )

    /**
     * Holds the 25 table entries that init writes in order; decodeString reads them by slot index.
     */
    private val encodedStrings: Array<String?>
    /**
     * Same size as encodedStrings; a null slot means that entry has not been decoded yet.
     */
    private val decodedStrings: Array<String?>

    init {
        val strings = arrayOfNulls<String>(25)
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 7
        var chunkKey = 44
        var index = -1
        var secondPart = false
        // The data is a sequence of chunks, each prefixed by its length character
        while (true) {
            // The length character sits just before each chunk, so the index is stepped past it
            // before the chunk is read.
            index++
            val chars = data.substring(index, index + chunkLength).toCharArray()
            for (position in chars.indices) {
                // XORs each character with chunkKey mixed with a rotating key from CHUNK_KEYS, so
                // the mask repeats every 7 positions.
                chars[position] = (chars[position].code xor (chunkKey xor CHUNK_KEYS[position % 7])).toChar()
            }
            // Entries land in consecutive slots, so a slot number is the chunk's order across both
            // parts.
            strings[count++] = String(chars).intern()
            index += chunkLength
            // When characters remain, the character right after this chunk gives the next chunk's
            // length.
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (secondPart) {
                break
            }
            // Once the first data is used up, the loop runs again over a second data block with
            // its own starting length and key, then stops after that block.
            secondPart = true
            data = ""
            length = "".length
            chunkLength = '1'.code
            chunkKey = 48
            index = -1
        }
        encodedStrings = strings
        decodedStrings = arrayOfNulls(25)
    }

    fun getBackendToolWindowMode(
        id: String?,
        session: ClientProjectSession
    ): ToolWindowExtractorMode {
        // A null id always gives DISABLE and skips every lookup.
        val mode = if (id == null) {
            ToolWindowExtractorMode.DISABLE
        } else {
            // A registry override outranks every other source, including extractors and extension
            // points.
            val forcedMode = getForcedMode(id)
            if (forcedMode != null) {
                forcedMode
            } else {
                val extractor = findViewModelExtractor(id, session)
                if (extractor != null) {
                    extractor.mode
                } else {
                    val ep = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
                    if (ep != null) {
                        ep.mode
                    } else if (findToolWindowFactory(id) is ViewModelToolWindowFactory) {
                        ToolWindowExtractorMode.PER_CLIENT
                    } else {
                        getDefaultMode(id, session)
                    }
                }
            }
        }
        // Only controller sessions turn an unsupported mode into DISABLE. Other sessions get the
        // mode as it is, so they can still receive UNSUPPORTED from getDefaultMode.
        if (session.isController && mode!!.isUnsupported) {
            return ToolWindowExtractorMode.DISABLE
        }
        return mode!!
    }

    private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
        // toInt() keeps only the low 32 bits of this Long. That value is the method key every
        // decodeString call here shares.
        val stringKey = 108518386692895L
        if (decodeString(1742968860 + 18833, 1742968860 + 22817, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.MIRROR
        }
        if (decodeString(1742968860 + 18834, 1742968860 + 2195, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.MIRROR
        }
        if (decodeString(1742968860 + 18835, -1742968860 - 16456, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.MIRROR
        }
        if (decodeString(1742968860 + 18828, 1742968860 - 1464, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.MIRROR
        }
        if (decodeString(1742968860 + 18829, 1742968860 + 14636, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.FALLBACK
        }
        if (decodeString(1742968860 + 18830, -1742968860 - 13055, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.DISABLE
        }

        // The six checks above apply to every session. Below this point the result depends on
        // whether the app session is the controller.
        val appSession: ClientAppSession = session.appSession
        if (appSession.isController) {
            if (decodeString(1742968860 + 18831, 1742968860 + 16134, stringKey.toInt()) == id) {
                // The registry flag upgrades this id from PER_CLIENT to PROJECTOR_INSTANCING.
                if (Registry.`is`(decodeString(1742968860 + 18824, -1742968860 - 23130, stringKey.toInt()))) {
                    return ToolWindowExtractorMode.PROJECTOR_INSTANCING
                }
                return ToolWindowExtractorMode.PER_CLIENT
            }
            if (decodeString(1742968860 + 18825, 1742968860 + 13631, stringKey.toInt()) == id &&
                !Registry.`is`(decodeString(1742968860 + 18826, -1742968860 - 8415, stringKey.toInt()))
            ) {
                return ToolWindowExtractorMode.MIRROR
            }
            // When useLuxDebugger returns true this check does not return, and the id falls
            // through to the later checks.
            if (decodeString(1742968860 + 18827, -1742968860 - -204, stringKey.toInt()) == id &&
                !BackendDebuggerHost.useLuxDebugger(appSession)
            ) {
                return ToolWindowExtractorMode.FALLBACK
            }
            if (decodeString(1742968860 + 18820, -1742968860 - 270, stringKey.toInt()) == id) {
                if (Registry.`is`(decodeString(1742968860 + 18821, -1742968860 - 12242, stringKey.toInt()))) {
                    return ToolWindowExtractorMode.PROJECTOR_INSTANCING
                }
                return ToolWindowExtractorMode.FALLBACK
            }
            // Any id the controller branch does not match gets PROJECTOR_STEALING, so a controller
            // never reaches UNSUPPORTED here.
            return ToolWindowExtractorMode.PROJECTOR_STEALING
        }

        // MIRROR here needs both the id match and the registry flag set. Without the flag the id
        // goes on to the checks below.
        if (decodeString(1742968860 + 18822, -1742968860 - 21773, stringKey.toInt()) == id &&
            Registry.`is`(decodeString(1742968860 + 18823, -1742968860 - 7032, stringKey.toInt()))
        ) {
            return ToolWindowExtractorMode.MIRROR
        }
        if (decodeString(1742968860 + 18848, 1742968860 + 19099, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.MIRROR
        }
        if (decodeString(1742968860 + 18849, -1742968860 - 10946, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.PER_CLIENT
        }
        if (decodeString(1742968860 + 18850, 1742968860 + 21938, stringKey.toInt()) == id) {
            return ToolWindowExtractorMode.PER_CLIENT
        }
        // A non-controller session gets UNSUPPORTED for any id not listed. The caller keeps that
        // value for such sessions.
        return ToolWindowExtractorMode.UNSUPPORTED
    }

    /**
     * Returns true only when the id exactly equals one of two table entries.
     */
    fun isSafeToolWindow(id: String): Boolean {
        val stringKey = 133095120567605L
        return decodeString(-1620942690 - 28935, 1620942690 + (-27738).toChar().code, stringKey.toInt()) == id ||
                decodeString(-1620942690 - 28940, -1620942690 - 29347, stringKey.toInt()) == id
    }

    private fun getForcedMode(id: String): ToolWindowExtractorMode? {
        val stringKey = 21813529131058L
        val property = Registry.stringValue(decodeString(-609737640 - 31172, 609737640 + 27798, stringKey.toInt()))
        // An empty registry value means no overrides, and the value is not split.
        if (property.isEmpty()) {
            return null
        }

        // Entries have the form "toolWindowId=MODE", separated by ';'
        for (entry in property.split(';')) {
            // limit = 2 splits only at the first '=', so everything after it is kept as the mode
            // name. Entries with no '=' are skipped.
            val modeInfo = entry.split('=', limit = 2)
            if (modeInfo.size != 2) continue
            val toolWindow = modeInfo[0].trim()
            val mode = modeInfo[1].trim()
            if (id != toolWindow) continue
            try {
                // valueOf needs the exact enum constant name, after trimming. For id "A",
                // "A=MIRROR;B=x" returns MIRROR.
                return ToolWindowExtractorMode.valueOf(mode)
            } catch (e: IllegalArgumentException) {
                // A bad mode name is logged, and scanning continues, so a later valid entry for
                // the same id can still win.
                Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
            }
        }

        return null
    }

    val supportedToolWindowsList: String
        get() {
            val stringKey = 101436228893431L
            // Uses one bundle key for CLion or AppCode and another for all other products. The
            // message is looked up again on each read; only the key's decoding is cached.
            return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
                SplitBackendBundle.message(decodeString(1986234780 + 24247, 1986234780 + 4987, stringKey.toInt()))
            } else {
                SplitBackendBundle.message(decodeString(1986234780 + 24256, 1986234780 + 165, stringKey.toInt()))
            }
        }

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(slotKey: Int, charKey: Int, methodKey: Int): String {
        // Slot keys and method keys are paired so this XOR lands on a table index. The mask keeps
        // it in 0..65535.
        val slot = (slotKey xor methodKey xor 0x12b3) and 0xffff
        if (decodedStrings[slot] == null) {
            val chars = encodedStrings[slot]!!.toCharArray()
            // Only the low byte of the first encoded character picks the seed.
            val seed = SEED_TABLE[chars[0].code and 0xff]
            val mixedKey = charKey xor methodKey
            // Wrapping keeps the key in 0..255. For a low byte of 10 and a seed of 200, 10 - 200 =
            // -190, plus 256 gives 66.
            var evenKey = (mixedKey and 0xff) - seed
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key starts from the second byte of mixedKey, adjusted by the same
            // seed.
            var oddKey = ((mixedKey and 0xffff) ushr 8) - seed
            if (oddKey < 0) {
                oddKey += 256
            }
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // Rotates the key right by 3 within 8 bits, then mixes in the character just
                    // decoded. Each key therefore depends on the earlier output at its parity; for
                    // example, a key of 1 rotates to 32 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            // Caching means each slot is decoded only once.
            decodedStrings[slot] = String(chars).intern()
        }
        return decodedStrings[slot]!!
    }
}
