/*
 * Supplies quick documentation for an editor position in the thin client by asking the host's
 * quick-doc model, over the protocol, for a session and rendering that session's HTML description.
 * The class serves as both the documentation target and its own pointer. A lazily started deferred
 * opens the session only when one is first needed, bound to the target's lifetime. Resolving a
 * link fetches element info through the same session and wraps it in a new target that reuses the
 * lifetime, session and info. The companion fills a string table when the class loads and turns
 * entries back into text on demand, caching each one.
 */
package com.jetbrains.thinclient.quickDoc

import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.SessionRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rdclient.ui.RichTextHtmlUtils
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.intellij.platform.backend.presentation.TargetPresentation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * The three initial values are passed only when the target is built from a link, so that target
 * shows the link's info instead of opening its own session.
 */
internal class ThinClientDocumentationTarget(
    private val provider: ThinClientEditorDocumentationTargetProvider,
    private val editorId: TextControlId,
    private val offset: Int,
    private val initialLifetime: Lifetime? = null,
    private val initialSession: QuickDocSession? = null,
    private val initialElementInfo: QuickDocElementInfo? = null
) : DocumentationTarget, Pointer<ThinClientDocumentationTarget> {
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Asked of the provider at most once per instance, and only when no initial lifetime was
     * passed.
     */
    private val newLifetime by lazy {
        provider.getNextLifetime()
    }

    /**
     * LAZY means no request is sent until the first await, and that await happens only when there
     * is no initial session, because the elvis in tryGetOrCreateQuickDocSession short-circuits.
     * The request is tied to the target's lifetime.
     */
    private val quickDocSessionAsync: Deferred<QuickDocSession> = scope.async(
        start = CoroutineStart.LAZY
    ) {
        val request = SessionRequest(editorId, offset)
        val model = provider.project.getFrontendProjectSession().protocolModel.quickDocHostModel
        model.startQuickDocSession.startSuspending(lifetime, request)
    }

    /**
     * The instance is its own pointer, so dereferencing always yields a target rather than null.
     */
    override fun dereference(): ThinClientDocumentationTarget {
        return this
    }

    override fun createPointer(): ThinClientDocumentationTarget {
        return this
    }

    val lifetime: Lifetime
        get() = initialLifetime ?: newLifetime

    private suspend fun tryGetOrCreateQuickDocSession(): QuickDocSession? {
        // A terminated lifetime yields no session, so no host request is started for a target that
        // is already dead.
        if (lifetime.isNotAlive) {
            return null
        }
        // Every caller awaits the same deferred, so the session request goes out once and all
        // callers share its result.
        return initialSession ?: quickDocSessionAsync.await()
    }

    private suspend fun tryGetOrCreateQuickDocElementInfo(): QuickDocElementInfo? {
        return initialElementInfo ?: tryGetOrCreateQuickDocSession()?.initialInfo
    }

    override fun computePresentation(): TargetPresentation {
        return TargetPresentation
            .builder(PlatformFrontendSplitBundle.message(decryptString(-523855581, -523835629, 523852603)))
            .presentation()
    }

    override fun computeDocumentation(): DocumentationResult {
        // Each missing step yields null, and a null result means no documentation is shown: no
        // info, no description HTML, or a highlighting result of null.
        return DocumentationResult.asyncDocumentation {
            val info = tryGetOrCreateQuickDocElementInfo() ?: return@asyncDocumentation null
            val html = info.descriptionHtml ?: return@asyncDocumentation null
            val descriptionHtml = RichTextHtmlUtils.highlightAttributedParts(html) ?: return@asyncDocumentation null
            DocumentationResult.documentation(descriptionHtml)
        }
    }

    /**
     * The new target takes over this target's lifetime and session, so following a link reuses the
     * existing session rather than opening another. The fetched info becomes the new target's
     * initial element info.
     */
    suspend fun resolveLink(url: String): LinkResolveResult? {
        val session = tryGetOrCreateQuickDocSession() ?: return null
        val info = session.fetchInfoByLink.startSuspending(lifetime, url)
        val target = ThinClientDocumentationTarget(
            provider,
            editorId,
            offset,
            lifetime,
            session,
            info
        )
        return LinkResolveResult.resolvedTarget(target)
    }

    private companion object {
        // Per-position keys used when unpacking the packed string data
        private val chunkKeys = intArrayOf(124, 95, 29, 68, 69, 90, 35)

        // Initial key for each string, chosen by its first character
        private val seedTable = intArrayOf(
            216, 123, 98, 184, 192, 86, 61, 37, 140, 199,
            245, 22, 53, 63, 45, 166, 177, 38, 224, 213,
            231, 211, 103, 153, 243, 2, 39, 127, 66, 242,
            3, 36, 198, 150, 91, 187, 117, 176, 10, 19,
            32, 120, 101, 47, 74, 12, 225, 193, 183, 16,
            212, 64, 227, 149, 126, 240, 29, 124, 21, 30,
            248, 159, 31, 118, 58, 72, 142, 90, 155, 154,
            67, 119, 24, 56, 26, 51, 96, 71, 59, 219,
            23, 35, 182, 79, 121, 68, 197, 105, 226, 200,
            9, 69, 4, 252, 17, 88, 81, 236, 85, 110,
            49, 234, 136, 131, 18, 163, 52, 138, 60, 48,
            181, 113, 171, 5, 65, 233, 97, 185, 158, 167,
            107, 246, 214, 151, 145, 108, 229, 82, 172, 1,
            13, 244, 251, 129, 152, 133, 174, 169, 168, 111,
            207, 130, 209, 180, 7, 132, 237, 250, 217, 175,
            50, 55, 247, 253, 76, 254, 40, 141, 114, 148,
            92, 188, 28, 218, 206, 84, 235, 208, 94, 6,
            137, 20, 143, 125, 106, 99, 41, 157, 222, 186,
            80, 75, 122, 57, 201, 230, 220, 232, 162, 42,
            249, 78, 173, 25, 89, 215, 112, 189, 109, 160,
            44, 147, 241, 34, 170, 27, 62, 223, 255, 190,
            8, 146, 221, 0, 104, 70, 178, 87, 164, 204,
            77, 196, 195, 139, 15, 73, 202, 93, 191, 14,
            156, 46, 33, 135, 116, 161, 102, 239, 205, 179,
            83, 194, 228, 144, 210, 43, 165, 203, 115, 134,
            238, 54, 11, 95, 128, 100
        )

        private val encryptedStrings: Array<String?> = arrayOfNulls(6)
        private val decryptedStrings: Array<String?> = arrayOfNulls(6)

        init {
            var count = 0
            count = unpackStrings("", 8, 48, count)
            unpackStrings("", 17, 55, count)
        }

        // Splits length-prefixed chunks out of the packed data and stores them in the encrypted table
        private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
            // Each chunk is XORed character by character with key xor chunkKeys[j % 7]; for
            // example, position 9 uses chunkKeys[2]. After a chunk, the next character gives the
            // length of the following chunk. The return value is the next free slot, which lets a
            // second call continue where the first one stopped.
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                val chars = data.substring(pos, pos + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor chunkKeys[j % 7])).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                pos += length
                if (pos >= data.length) {
                    return count
                }
                length = data[pos].code
                pos++
            }
        }

        // Decrypts a table entry once and caches the result
        private fun decryptString(index: Int, salt: Int, key: Int): String {
            // The slot is masked to 16 bits and must fall inside the six-entry tables.
            val slot = (index xor key xor 0xffffc21b.toInt()) and 0xffff
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            // The seed is picked by the low byte of the entry's first character.
            val seed = seedTable[chars[0].code and 0xff]
            val mixed = salt xor key
            // The low byte of salt xor key keys the even positions, and the next byte keys the odd
            // ones. Each has the seed subtracted and is wrapped into 0..255; for example, 10 - 200
            // = -190 becomes 66.
            var evenKey = (mixed and 0xff) - seed
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - seed
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions keep separate running keys. After each character, its key is
            // rotated right by 3 within 8 bits and mixed with the character just produced, so each
            // output depends on the earlier outputs of the same parity.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // The result is cached in the same slot, so any later call for this index returns it
            // without repeating the work.
            val result = String(chars).intern()
            decryptedStrings[slot] = result
            return result
        }
    }
}
