/*
 * Serves console-filter requests from a client session: it runs the IDE's console and stack-trace
 * filters over text sent by the client and answers with highlighter or hyperlink models, and it
 * performs navigation when the client asks for one of those hyperlinks. After bindWithModel
 * registers its handlers on filterProviderModel, both handlers go the same way. They run
 * calculateItems in a non-blocking read action, which builds a CompositeFilter through
 * createFilter, and then convert each result item with createModel. serviceLifetime bounds the
 * subscriptions and expires pending background work. idCounter is the shared state that numbers
 * every model sent back by applyFilter.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

/**
 * One instance exists per client project session, and the session supplies both the protocol model
 * and the project used for filters and navigation.
 */
internal class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {

    companion object {
        /**
         * Packed constants, one slot per string (11 in total), filled once by the companion init
         * and read only by decodeString.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache parallel to encryptedStrings: a slot stays null until decodeString first produces
         * that index, then holds the interned result.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the encoded string constants of this class; each chunk is prefixed by its length.
        init {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 7
            var position = -1
            var blockSalt = 48
            var lastBlock = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (charIndex in chars.indices) {
                    val mask = when (charIndex % 7) {
                        0 -> 27
                        1 -> 53
                        2 -> 93
                        3 -> 91
                        4 -> 115
                        5 -> 17
                        else -> 95
                    }
                    chars[charIndex] = (chars[charIndex].code xor (blockSalt xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 19
                position = -1
                blockSalt = 5
                lastBlock = true
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        /**
         * Receives the warning for unmappable plain highlights in createModel and any exception
         * thrown while applyFilter computes highlighters.
         */
        private val LOG = logger<BackendConsoleFilterHost>()

        // Decodes a string constant lazily and caches the result.
        private fun decodeString(selector: Int, key: Int, salt: Int): String {
            val index = (selector xor salt xor 0x6f87) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val shift = substitute(chars[0].code and 0xff)
                val seed = key xor salt
                var lowKey = (seed and 0xff) - shift
                // Wraps a negative difference back into 0..255, e.g. 10 - 30 = -20 becomes 236.
                if (lowKey < 0) {
                    lowKey += 256
                }
                var highKey = ((seed and 0xffff) ushr 8) - shift
                if (highKey < 0) {
                    highKey += 256
                }
                for (charIndex in chars.indices) {
                    if (charIndex % 2 == 0) {
                        chars[charIndex] = (chars[charIndex].code xor lowKey).toChar()
                        lowKey = (((lowKey ushr 3) or (lowKey shl 5)) xor chars[charIndex].code) and 0xff
                    } else {
                        chars[charIndex] = (chars[charIndex].code xor highKey).toChar()
                        highKey = (((highKey ushr 3) or (highKey shl 5)) xor chars[charIndex].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Fixed byte-to-byte table over 0..254; any other argument, which here can only be 255
         * because callers mask with 0xff, maps to 121.
         */
        private fun substitute(value: Int): Int = when (value) {
            0 -> 161; 1 -> 52; 2 -> 208; 3 -> 45; 4 -> 230; 5 -> 115; 6 -> 24; 7 -> 5
            8 -> 219; 9 -> 229; 10 -> 237; 11 -> 170; 12 -> 184; 13 -> 154; 14 -> 142; 15 -> 169
            16 -> 35; 17 -> 22; 18 -> 51; 19 -> 70; 20 -> 137; 21 -> 242; 22 -> 82; 23 -> 25
            24 -> 132; 25 -> 98; 26 -> 198; 27 -> 116; 28 -> 134; 29 -> 174; 30 -> 33; 31 -> 202
            32 -> 205; 33 -> 75; 34 -> 254; 35 -> 28; 36 -> 54; 37 -> 76; 38 -> 87; 39 -> 44
            40 -> 203; 41 -> 58; 42 -> 29; 43 -> 227; 44 -> 124; 45 -> 56; 46 -> 84; 47 -> 43
            48 -> 248; 49 -> 90; 50 -> 114; 51 -> 110; 52 -> 177; 53 -> 196; 54 -> 189; 55 -> 213
            56 -> 167; 57 -> 53; 58 -> 153; 59 -> 238; 60 -> 251; 61 -> 118; 62 -> 183; 63 -> 107
            64 -> 234; 65 -> 104; 66 -> 78; 67 -> 64; 68 -> 159; 69 -> 93; 70 -> 240; 71 -> 47
            72 -> 74; 73 -> 49; 74 -> 11; 75 -> 6; 76 -> 250; 77 -> 0; 78 -> 150; 79 -> 66
            80 -> 1; 81 -> 102; 82 -> 30; 83 -> 160; 84 -> 216; 85 -> 165; 86 -> 12; 87 -> 186
            88 -> 91; 89 -> 128; 90 -> 108; 91 -> 67; 92 -> 179; 93 -> 209; 94 -> 57; 95 -> 119
            96 -> 72; 97 -> 221; 98 -> 220; 99 -> 164; 100 -> 188; 101 -> 77; 102 -> 120; 103 -> 210
            104 -> 155; 105 -> 245; 106 -> 81; 107 -> 139; 108 -> 181; 109 -> 36; 110 -> 171; 111 -> 86
            112 -> 143; 113 -> 23; 114 -> 144; 115 -> 156; 116 -> 190; 117 -> 187; 118 -> 60; 119 -> 197
            120 -> 133; 121 -> 101; 122 -> 127; 123 -> 192; 124 -> 151; 125 -> 185; 126 -> 253; 127 -> 79
            128 -> 34; 129 -> 13; 130 -> 39; 131 -> 9; 132 -> 246; 133 -> 41; 134 -> 201; 135 -> 247
            136 -> 193; 137 -> 131; 138 -> 158; 139 -> 152; 140 -> 123; 141 -> 140; 142 -> 222; 143 -> 37
            144 -> 88; 145 -> 111; 146 -> 215; 147 -> 212; 148 -> 223; 149 -> 31; 150 -> 255; 151 -> 42
            152 -> 178; 153 -> 206; 154 -> 96; 155 -> 218; 156 -> 194; 157 -> 214; 158 -> 69; 159 -> 125
            160 -> 55; 161 -> 68; 162 -> 207; 163 -> 236; 164 -> 235; 165 -> 21; 166 -> 50; 167 -> 163
            168 -> 243; 169 -> 195; 170 -> 176; 171 -> 85; 172 -> 10; 173 -> 94; 174 -> 65; 175 -> 244
            176 -> 168; 177 -> 16; 178 -> 136; 179 -> 182; 180 -> 147; 181 -> 199; 182 -> 106; 183 -> 141
            184 -> 233; 185 -> 73; 186 -> 92; 187 -> 130; 188 -> 80; 189 -> 48; 190 -> 180; 191 -> 89
            192 -> 129; 193 -> 117; 194 -> 95; 195 -> 2; 196 -> 7; 197 -> 103; 198 -> 15; 199 -> 71
            200 -> 3; 201 -> 252; 202 -> 232; 203 -> 38; 204 -> 172; 205 -> 146; 206 -> 19; 207 -> 231
            208 -> 211; 209 -> 138; 210 -> 126; 211 -> 17; 212 -> 27; 213 -> 241; 214 -> 40; 215 -> 109
            216 -> 63; 217 -> 175; 218 -> 112; 219 -> 239; 220 -> 157; 221 -> 145; 222 -> 59; 223 -> 204
            224 -> 20; 225 -> 105; 226 -> 228; 227 -> 100; 228 -> 122; 229 -> 162; 230 -> 113; 231 -> 62
            232 -> 217; 233 -> 46; 234 -> 149; 235 -> 135; 236 -> 61; 237 -> 224; 238 -> 32; 239 -> 226
            240 -> 191; 241 -> 97; 242 -> 249; 243 -> 14; 244 -> 225; 245 -> 18; 246 -> 166; 247 -> 173
            248 -> 83; 249 -> 26; 250 -> 8; 251 -> 4; 252 -> 148; 253 -> 99; 254 -> 200
            else -> 121
        }
    }

    init {
        // Starts the closure on the UI thread under serviceLifetime, handing it this host.
        serviceLifetime.launchOnUi(action = BackendConsoleFilterHostClosure(this))
    }

    /**
     * Registers the two protocol handlers. Navigation carries no reply, while applyFilter answers
     * through an RdTask that is completed from a background thread.
     */
    internal fun bindWithModel() {
        session.protocolModel.filterProviderModel.let { filterProviderModel ->
            filterProviderModel.navigate.advise(serviceLifetime) { navigationContext ->
                ReadAction
                    .nonBlocking<Filter.ResultItem?> {
                        // No ids are stored, so the hyperlink is found again by recomputing the
                        // items for the same text and kind. Each item is rebuilt with the
                        // requested id and compared with ==; for example, a hyperlink sent with id
                        // 5 matches the item whose rebuilt model with id 5 equals it.
                        calculateItems(navigationContext.text, navigationContext.filterKind).firstOrNull {
                            createModel(it, navigationContext.hyperlink.id) == navigationContext.hyperlink
                        }
                    }.expireWhen {
                        // Once the service lifetime ends, the pending computation is dropped and
                        // the UI step does not run.
                        serviceLifetime.isNotAlive
                    }.withDocumentsCommitted(session.project)
                    .finishOnUiThread(ModalityState.any()) {
                        // Nothing happens when no item matched or the matched item has no
                        // hyperlinkInfo.
                        it?.hyperlinkInfo?.navigate(session.project)
                    }
                    .submit(AppExecutorUtil.getAppExecutorService())
            }
            // The handler returns the task at once, and the read action fills it later on the app
            // executor.
            filterProviderModel.applyFilter.set { _, applyFilterContext ->
                val task = RdTask<List<FilterHighlighterModelBase>>()
                ReadAction
                    .nonBlocking(Runnable {
                        // A failure in a filter or in model creation is logged and answered with
                        // an empty list.
                        val highlighters = runCatching {
                            calculateItems(applyFilterContext.text, applyFilterContext.filterKind)
                                .mapNotNull { createModel(it, idCounter++) }
                        }.getOrLogException(LOG)
                        task.set(highlighters ?: emptyList())
                    }).expireWhen {
                        serviceLifetime.isNotAlive
                    }.withDocumentsCommitted(session.project)
                    .submit(AppExecutorUtil.getAppExecutorService())
                task
            }
        }
    }

    private fun calculateItems(text: String, filterKind: FilterKind): List<Filter.ResultItem> {
        // Wrapping the text in a read-only document gives line offsets that are absolute in the
        // text sent by the client.
        val document = DocumentImpl(text, true).apply { setReadOnly(true) }

        val filter = createFilter(filterKind)

        val result = mutableListOf<Filter.ResultItem>()

        for (lineIndex in 0 until document.lineCount) {
            val start = document.getLineStartOffset(lineIndex)
            // The line includes its end-of-line, so passing start + line.length tells the filter
            // where this line ends in the whole document. For example, a 12-char line starting at
            // 15 gives 27, and result offsets come back in document coordinates.
            val line = EditorHyperlinkSupport.getLineText(document, lineIndex, true)
            val appliedFilter = filter.applyFilter(line, start + line.length)
            if (appliedFilter != null) {
                result.addAll(appliedFilter.resultItems)
            }
        }

        // Heavy filters run once over the whole document rather than per line, and their items are
        // appended after the per-line ones.
        if (filter.shouldRunHeavy()) {
            filter.applyHeavyFilter(document, 0, 0) {
                result.addAll(it.resultItems)
            }
        }

        return result
    }

    /**
     * StackTrace takes only the stack-trace analysis extensions, Console takes only the default
     * filters of every ConsoleFilterProvider, and All takes both. Any other kind yields a
     * composite with no filters, and therefore no items.
     */
    private fun createFilter(filterKind: FilterKind): CompositeFilter {
        val project = session.project

        val shouldAddExtensionFilters = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
        val shouldAddConsoleFilters = filterKind == FilterKind.Console || filterKind == FilterKind.All

        val extensionFilters = if (shouldAddExtensionFilters)
            AnalyzeStacktraceUtil.EP_NAME.getExtensions(project)
        else
            emptyList()

        val providedFilters = if (shouldAddConsoleFilters)
            mutableListOf<Filter>().also { filterList ->
                ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.forEach {
                    it.getDefaultFilters(project).toList().let { providerFilters ->
                        filterList.addAll(providerFilters)
                    }
                }
            }
        else
            emptyList()

        // Extension filters come first, followed by provider filters in extension-list order.
        return CompositeFilter(project, extensionFilters + providedFilters)
    }

    /**
     * Returns null when a plain highlight has no usable attributes key, and mapNotNull in
     * applyFilter then drops it.
     */
    private fun createModel(resultItem: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
        val globalScheme = EditorColorsManager.getInstance().globalScheme
        // Any non-null followed-hyperlink attributes select the standard followed-hyperlink key
        // whatever their value. Otherwise the key is recovered from the global scheme, which can
        // yield null.
        val hyperlinkAttrs: TextAttributesKey? = resultItem.followedHyperlinkAttributes?.let {
            CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
        } ?: globalScheme.tryRecoverKey(resultItem.highlightAttributes)

        val hyperlinkInfo = resultItem.hyperlinkInfo
        return if (hyperlinkInfo != null) {
            // The item's occurrence-navigation flag is sent as the first model field.
            val canBeNavigatedFromNonBackend = hyperlinkInfo.includeInOccurenceNavigation()

            // A hyperlink always gets a key and falls back to the standard hyperlink attributes
            // when none was found.
            val textAttributesKey = hyperlinkAttrs ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
            val devourMarker: TextAttributesKeyModel = textAttributesKey.toModel()
            val hyperlinkInfoProperties = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey)

            FilterHyperlinkModel(
                canBeNavigatedFromNonBackend,
                devourMarker,
                id,
                hyperlinkInfoProperties,
                resultItem.highlightStartOffset,
                resultItem.highlightEndOffset
            )
        } else {
            // A highlight without a hyperlink has no fallback key, so it is logged with its raw
            // attributes and skipped.
            if (hyperlinkAttrs == null) {
                LOG.warn(decodeString(-94596028, -94581461, -94569530) + resultItem.highlightAttributes)
                return null
            }

            val hyperlinkInfoProperties = BackendHighlighterRegistrationsHost.createDefaultProperties(hyperlinkAttrs)
            FilterHighlighterModel(
                hyperlinkAttrs.toModel(),
                id,
                hyperlinkInfoProperties,
                resultItem.highlightStartOffset,
                resultItem.highlightEndOffset
            )
        }
    }

    /**
     * Ids only grow and are never reset, so each highlighter sent during the service's life gets a
     * new number. Navigation reuses the client's id and never reads this counter.
     */
    private var idCounter: Long = 0
}
