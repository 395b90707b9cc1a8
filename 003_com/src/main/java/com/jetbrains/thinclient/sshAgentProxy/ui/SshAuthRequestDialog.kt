/*
 * Builds the dialog that asks the user how to answer an SSH authentication request from a local
 * process. It shows the requester's pid and executable, then offers a choice of forwarding type
 * (local agent or a key file, whose path is checked), an access type and a link that shows or
 * hides the process tree or full command line. The Kotlin UI DSL panel binds these widgets to
 * AuthDialogState, and the values are written back only when applyChangesToState runs. The shared
 * commandLineVisible property connects the link to both its own text and the scroll pane's
 * visibility. Every UI string and both layout constraints come from decryptString, which decodes
 * entries of a cached string table in the companion object.
 */
package com.jetbrains.thinclient.sshAgentProxy.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.dsl.builder.toNullableProperty
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.sshAgentProxy.ForwardingType
import com.jetbrains.thinclient.sshAgentProxy.ProvideAccessType
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.Dimension
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/**
 * Wraps the DSL form in a DialogBuilder with OK and Cancel actions; coroutineScope owns the
 * background coroutine started for the key field, and authDialogState is the object every binding
 * reads from and writes to.
 */
class SshAuthRequestDialog(
    private val coroutineScope: CoroutineScope,
    private val authDialogState: AuthDialogState,
    requesterProcess: SshRequesterProcessInfo
) : DialogBuilder() {
    /**
     * Starts false, so the process details are hidden when the dialog opens; the link flips it,
     * and two afterChange listeners react: one relabels the link, the other shows or hides the
     * scroll pane and resizes the window.
     */
    private val commandLineVisible = AtomicProperty(false)
    /**
     * Keeps the inner DSL panel rather than the outer wrapper, because only DialogPanel offers
     * apply(), which pushes widget values into the bound state.
     */
    private val dialogPanel: DialogPanel

    init {
        // The pair's first element is the BorderLayout wrapper shown in the dialog; the second is
        // the DSL panel needed later by applyChangesToState.
        val authRequestPanel = createAuthRequestPanel(authDialogState, requesterProcess)
        setCenterPanel(authRequestPanel.first)
        addCancelAction().setText(
            PlatformFrontendSplitBundle.message(
                decryptString(1257092370 + 62439, -1257092370 - 62190, 115681906296638L.toInt())
            )
        )
        addOkAction().setText(
            PlatformFrontendSplitBundle.message(
                decryptString(1257092370 + 62444, -1257223440 + 46549, 115681906296638L.toInt())
            )
        )
        setTitle(
            PlatformFrontendSplitBundle.message(
                decryptString(1257092370 + 62445, 1257092370 + 62937, 115681906296638L.toInt())
            )
        )

        // Assigned last because the val is only available once createAuthRequestPanel has returned
        // its pair.
        this.dialogPanel = authRequestPanel.second
    }

    /**
     * Copies the current widget values (forwarding type, key path text, access type) into
     * authDialogState through the DSL bindings; until this is called the state keeps the values it
     * held when the form was built.
     */
    fun applyChangesToState() = dialogPanel.apply()

    private fun createAuthRequestPanel(
        state: AuthDialogState,
        requesterProcess: SshRequesterProcessInfo
    ): Pair<JPanel, DialogPanel> {
        val upperPanel = panel {
            row {
                label(
                    PlatformFrontendSplitBundle.message(
                        decryptString(-440657340 + 10221, -440657340 + 10255, 126993152372216L.toInt())
                    )
                )
            }

            // Nests the pid and executable rows in their own panel so that the customised spacing
            // configuration applies to those rows only.
            panel {
                customizeSpacingConfiguration(SshAuthRequestDialogCreateAuthRequestPanelPanelSpacingConfigurationClosure1x2x1()) {
                    row {
                        comment(
                            PlatformFrontendSplitBundle.message(
                                decryptString(2103411360 + 13553, -2103411360 - 19099, 49200953792602L.toInt())
                            )
                        )
                            .gap(RightGap.SMALL)

                        label("${requesterProcess.pid}")
                    }

                    row {
                        comment(
                            PlatformFrontendSplitBundle.message(
                                decryptString(-853658910 + 14531, -853658910 + 8622, 64707123627121L.toInt())
                            )
                        )
                            .gap(RightGap.SMALL)

                        label("${requesterProcess.executable}")
                    }
                }
            }

            // Each radio button carries a ForwardingType value; the group-level bind below reads
            // the initial selection from connectionParams and writes the chosen value back on
            // apply.
            buttonsGroup("") {
                row {
                    radioButton(
                        PlatformFrontendSplitBundle.message(
                            decryptString(718001460 + 30651, -718001460 - 29150, 94605962666814L.toInt())
                        ),
                        ForwardingType.LocalAgent
                    ).gap(RightGap.SMALL)

                    // A help icon placed next to the local-agent option, whose explanation appears
                    // only as a tooltip.
                    icon(AllIcons.General.ContextHelp).applyToComponent {
                        toolTipText = PlatformFrontendSplitBundle.message(
                            decryptString(1716099510 + 59929, 1716230580 - 44585, 56592205261855L.toInt())
                        )
                    }
                }

                row {
                    val radioButton =
                        radioButton(
                            PlatformFrontendSplitBundle.message(
                                decryptString(-403957740 - 17363, 403957740 + 37266, 82690601384862L.toInt())
                            ),
                            ForwardingType.SpecifiedKey
                        )
                            .gap(RightGap.SMALL)

                    // Editing the path selects the SpecifiedKey radio button, so text typed while
                    // the local-agent option is chosen is not silently ignored.
                    val textField = textFieldWithBrowseButton(
                        PlatformFrontendSplitBundle.message(
                            decryptString(-403957740 - 17358, 403957740 + 12645, 82690601384862L.toInt())
                        )
                    )
                        .align(AlignX.FILL)
                        .onChanged { radioButton.selected(true) }
                        .validationOnApply {
                            // Checks the key path only when the state's forwarding type is
                            // SpecifiedKey; otherwise the lambda returns null, which means no
                            // validation error.
                            if (state.connectionParams.forwardingType == ForwardingType.SpecifiedKey) {
                                validateKeyPathInput(it.text, state.connectionParams.autodetectedKeyPath)
                            } else null
                        }.bindText(
                            SshAuthRequestDialogCreateAuthRequestPanelPanelKeyTextFieldClosure1x3x2x3(state.connectionParams)
                        )

                    // Starts a coroutine in the dialog's scope on Dispatchers.IO and hands it the
                    // state and the key text field, which keeps that block's work off the UI
                    // thread.
                    coroutineScope.launch(
                        Dispatchers.IO,
                        block = SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x3x2x1(state, textField)
                    )
                }
            }.bind(SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x4(state.connectionParams).toMutableProperty())

            // Offers every ProvideAccessType entry in declaration order; the selection is bound to
            // the state through a nullable property.
            row(
                PlatformFrontendSplitBundle.message(
                    decryptString(1280291760 - 25427, 1280291760 - 33701, 7272659910587L.toInt())
                )
            ) {
                comboBox(ProvideAccessType.entries)
                    .align(AlignX.FILL)
                    .bindItem(SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x5x1(state).toNullableProperty())
            }.topGap(TopGap.SMALL)

            row {
                // The link label is computed from the property's current value, and each click
                // inverts that value, which fires both afterChange listeners.
                link(getLinkText()) {
                    commandLineVisible.set(!commandLineVisible.get())
                }.applyToComponent {
                    commandLineVisible.afterChange {
                        text = getLinkText()
                    }
                }
            }
        }

        // The outer panel stacks the DSL form and the collapsible scroll pane in a BorderLayout;
        // both constraint strings come from decryptString.
        val dialogPanel = JPanel(BorderLayout()).apply {
            add(upperPanel, decryptString(889047810 - 37955, -889047810 + 45532, 111450995366269L.toInt()))

            // When a process tree is available it is shown unwrapped, with a horizontal scrollbar
            // as needed; otherwise the full command line is shown, wrapped at word boundaries and
            // with no horizontal scrollbar.
            val processHasTree = requesterProcess.processTree != null
            val component =
                JTextArea(requesterProcess.processTree ?: requesterProcess.fullCommandLine).apply {
                    lineWrap = !processHasTree
                    wrapStyleWord = !processHasTree
                    // Five rows set the preferred height of the text area; longer content scrolls
                    // vertically.
                    rows = 5
                    isEditable = false
                }

            val contentToScroll = ScrollPaneFactory.createScrollPane(component, true).apply {
                // Matches the initial hidden state, because the afterChange listener below fires
                // only on later changes.
                isVisible = commandLineVisible.get()
            }

            commandLineVisible.afterChange { visible ->
                val currentWindow = SwingUtilities.windowForComponent(contentToScroll)
                // Skips the update while the pane has no window or the window is not yet showing,
                // since resizing a window that is not displayed has no visible effect.
                if (currentWindow == null || !currentWindow.isShowing) {
                    return@afterChange
                }

                contentToScroll.isVisible = visible
                contentToScroll.revalidate()
                currentWindow.revalidate()

                // Keeps the current width but snaps the height to the new preferred height, so the
                // dialog grows when the details appear and shrinks back when they are hidden.
                currentWindow.setSize(currentWindow.width, currentWindow.preferredSize.height)
            }

            contentToScroll.horizontalScrollBarPolicy = if (processHasTree) {
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            } else {
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            }
            contentToScroll.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            add(contentToScroll, decryptString(889047810 - 37969, 889047810 - 44350, 111450995366269L.toInt()))

            // Enforces a minimum width of 450 pixels; the -1 height places no meaningful height
            // constraint.
            minimumSize = Dimension(450, -1)
        }

        // The order matters: the constructor shows the first element and keeps the second for
        // apply().
        return dialogPanel to upperPanel
    }

    /**
     * Returns null when the input is acceptable and a ValidationInfo carrying a bundle message
     * otherwise.
     */
    private fun validateKeyPathInput(text: String, autoDetectedKeyPath: String?): ValidationInfo? {
        // An empty field is accepted when an auto-detected key path exists on disk; Files.exists
        // accepts any existing path here, not only a regular file.
        if (text.isEmpty() && autoDetectedKeyPath != null && Files.exists(Path.of(autoDetectedKeyPath))) {
            return null
        }

        // Otherwise the text must name an existing regular file, so a directory fails; a string
        // that Path.of cannot parse throws InvalidPathException instead of returning a
        // ValidationInfo.
        return if (Files.isRegularFile(Path.of(text))) {
            null
        } else {
            ValidationInfo(
                PlatformFrontendSplitBundle.message(
                    decryptString(1340977170 - 64329, -1340977170 + 45083, 19315808836358L.toInt())
                )
            )
        }
    }

    /**
     * Chooses between two bundle keys according to commandLineVisible; it is called once when the
     * link is built and again after each toggle.
     */
    private fun getLinkText(): String {
        return if (commandLineVisible.get()) {
            PlatformFrontendSplitBundle.message(
                decryptString(-495575670 + 16025, -495575670 + 23455, 9590166418425L.toInt())
            )
        } else {
            PlatformFrontendSplitBundle.message(
                decryptString(-495575670 + 16024, -495575670 + 14412, 9590166418425L.toInt())
            )
        }
    }

    companion object {
        /**
         * Both arrays hold 35 slots indexed alike: raw entries filled once in init, and decoded
         * results that decryptString fills lazily.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(35)
            var count = 0
            // Each call returns the next free slot, so the second batch of entries is appended
            // directly after the first.
            count = unpackStrings("", 14, 80, strings, count)
            unpackStrings("", 11, 36, strings, count)
            encodedStrings = strings
            // Starts all null; a slot is filled the first time decryptString reads it and is
            // returned from the cache afterwards.
            decodedStrings = arrayOfNulls(35)
        }

        // Splits a length-prefixed blob into its entries, unmasking each one; returns the next free slot.
        private fun unpackStrings(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
            var index = start
            // The caller supplies only the first entry's length; each later length is the code of
            // the char that follows the previous entry.
            var length = firstLength
            var position = -1
            while (true) {
                // Steps over the length char read at the end of the previous pass, so the first
                // entry starts at index 0.
                position++
                val chars = blob.substring(position, position + length).toCharArray()
                var charIndex = 0
                do {
                    // The per-char mask cycles through seven constants and restarts at the first
                    // one for each entry, so a char's mask depends only on its index within its
                    // own entry.
                    val charMask = when (charIndex % 7) {
                        0 -> 84
                        1 -> 88
                        2 -> 79
                        3 -> 124
                        4 -> 41
                        5 -> 119
                        else -> 90
                    }
                    chars[charIndex] = (chars[charIndex].code xor (mask xor charMask)).toChar()
                    charIndex++
                } while (charIndex < chars.size)
                target[index++] = String(chars).intern()
                // Moves position onto the next length char; reaching the end of the blob ends the
                // loop and returns the first unused slot.
                position += length
                if (position >= blob.length) {
                    return index
                }
                length = blob[position].code
            }
        }

        // Decodes the string in the slot selected by id and seed, caching the result.
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // The three arguments fold into a 16-bit slot index, which must land in 0..34 or the
            // array access throws; for example, if id xor seed is 0x2fc7, the slot is 0x2fc7 xor
            // 0x2fc4 = 3.
            val slot = (id xor seed xor 0x2fc4) and 0xffff
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the entry's first char, still encoded, selects an offset from this
            // table; codes above 254 fall to 173.
            val offset = when (chars[0].code and 0xff) {
                0 -> 230; 1 -> 131; 2 -> 149; 3 -> 60; 4 -> 138; 5 -> 139; 6 -> 44; 7 -> 77; 8 -> 214; 9 -> 192
                10 -> 194; 11 -> 112; 12 -> 97; 13 -> 254; 14 -> 148; 15 -> 157; 16 -> 225; 17 -> 220; 18 -> 5; 19 -> 234
                20 -> 141; 21 -> 130; 22 -> 239; 23 -> 40; 24 -> 117; 25 -> 36; 26 -> 178; 27 -> 62; 28 -> 116; 29 -> 18
                30 -> 71; 31 -> 167; 32 -> 245; 33 -> 179; 34 -> 126; 35 -> 163; 36 -> 113; 37 -> 233; 38 -> 170; 39 -> 41
                40 -> 211; 41 -> 177; 42 -> 74; 43 -> 69; 44 -> 37; 45 -> 119; 46 -> 107; 47 -> 56; 48 -> 184; 49 -> 129
                50 -> 106; 51 -> 203; 52 -> 137; 53 -> 29; 54 -> 154; 55 -> 48; 56 -> 50; 57 -> 22; 58 -> 215; 59 -> 122
                60 -> 31; 61 -> 105; 62 -> 183; 63 -> 83; 64 -> 86; 65 -> 55; 66 -> 207; 67 -> 172; 68 -> 186; 69 -> 140
                70 -> 171; 71 -> 190; 72 -> 2; 73 -> 142; 74 -> 110; 75 -> 248; 76 -> 160; 77 -> 158; 78 -> 244; 79 -> 181
                80 -> 114; 81 -> 223; 82 -> 206; 83 -> 210; 84 -> 189; 85 -> 168; 86 -> 45; 87 -> 197; 88 -> 51; 89 -> 108
                90 -> 80; 91 -> 201; 92 -> 84; 93 -> 27; 94 -> 204; 95 -> 78; 96 -> 155; 97 -> 8; 98 -> 253; 99 -> 73
                100 -> 136; 101 -> 166; 102 -> 79; 103 -> 162; 104 -> 13; 105 -> 231; 106 -> 169; 107 -> 35; 108 -> 147; 109 -> 21
                110 -> 64; 111 -> 87; 112 -> 232; 113 -> 240; 114 -> 15; 115 -> 151; 116 -> 124; 117 -> 9; 118 -> 17; 119 -> 221
                120 -> 38; 121 -> 58; 122 -> 236; 123 -> 180; 124 -> 199; 125 -> 143; 126 -> 96; 127 -> 100; 128 -> 255; 129 -> 128
                130 -> 159; 131 -> 120; 132 -> 135; 133 -> 193; 134 -> 43; 135 -> 103; 136 -> 176; 137 -> 175; 138 -> 227; 139 -> 243
                140 -> 101; 141 -> 208; 142 -> 61; 143 -> 6; 144 -> 226; 145 -> 202; 146 -> 174; 147 -> 249; 148 -> 145; 149 -> 213
                150 -> 241; 151 -> 229; 152 -> 28; 153 -> 216; 154 -> 188; 155 -> 30; 156 -> 16; 157 -> 65; 158 -> 212; 159 -> 127
                160 -> 182; 161 -> 191; 162 -> 70; 163 -> 81; 164 -> 205; 165 -> 89; 166 -> 150; 167 -> 164; 168 -> 153; 169 -> 93
                170 -> 68; 171 -> 185; 172 -> 209; 173 -> 91; 174 -> 12; 175 -> 123; 176 -> 90; 177 -> 224; 178 -> 66; 179 -> 92
                180 -> 82; 181 -> 34; 182 -> 235; 183 -> 3; 184 -> 196; 185 -> 198; 186 -> 144; 187 -> 222; 188 -> 57; 189 -> 187
                190 -> 237; 191 -> 132; 192 -> 49; 193 -> 99; 194 -> 219; 195 -> 7; 196 -> 228; 197 -> 67; 198 -> 102; 199 -> 63
                200 -> 98; 201 -> 133; 202 -> 20; 203 -> 72; 204 -> 156; 205 -> 134; 206 -> 85; 207 -> 146; 208 -> 200; 209 -> 52
                210 -> 47; 211 -> 39; 212 -> 217; 213 -> 109; 214 -> 59; 215 -> 195; 216 -> 14; 217 -> 218; 218 -> 252; 219 -> 42
                220 -> 121; 221 -> 23; 222 -> 25; 223 -> 1; 224 -> 53; 225 -> 242; 226 -> 11; 227 -> 54; 228 -> 33; 229 -> 88
                230 -> 125; 231 -> 118; 232 -> 95; 233 -> 26; 234 -> 251; 235 -> 19; 236 -> 246; 237 -> 152; 238 -> 32; 239 -> 104
                240 -> 94; 241 -> 76; 242 -> 165; 243 -> 238; 244 -> 250; 245 -> 24; 246 -> 10; 247 -> 4; 248 -> 75; 249 -> 161
                250 -> 247; 251 -> 46; 252 -> 111; 253 -> 0; 254 -> 115
                else -> 173
            }
            // The even-position key starts from the low byte of key xor seed and the odd-position
            // key from the next byte, each reduced by the offset and wrapped into 0..255; for
            // example, a low byte of 10 with an offset of 20 gives -10, which becomes 246.
            val mixed = key xor seed
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd indices use separate running keys; after each char is decoded, its key
            // is rotated right by 3 within 8 bits and XORed with the decoded char, so every char
            // depends on the decoded chars of the same parity before it and an entry can only be
            // decoded from its start.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Caches the interned result so later lookups of the same slot skip the decoding loop.
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
