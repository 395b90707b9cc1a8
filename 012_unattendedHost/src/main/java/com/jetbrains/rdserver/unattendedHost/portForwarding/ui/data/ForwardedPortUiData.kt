/*
 * Wraps one forwarded port as a row of a port-forwarding table, holding reactive properties for
 * the row's name, description, port values, status icon, tooltip and error flag, and building the
 * row's controls from them. Subclasses supply the target and counterpart port controls and a reset
 * hook. reset copies data from the current ForwardedPort into the properties and routes edits back
 * into its presentation. updateStateDependentData turns socket states into a status, and the
 * status handler in createLocalPortWithUrl resets the row and rebuilds the local-port cell as a
 * link, an editable text box or an error label. Display texts and debug messages come from string
 * tables in the companion that are unmasked on first use and cached.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import javax.swing.Icon
import org.jetbrains.annotations.Nls

/**
 * Data wrapper for [ForwardedPort] handling all the logic related to data aggregation for UI.
 */
abstract class ForwardedPortUiData(
  val lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null,
) {
  companion object {
    // Masked string table of this class, decoded when the class is loaded
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(40).also { table ->
      val next = unmaskSegments("", 8, 63, table, 0) { stringSegmentMask(it) }
      unmaskSegments("", 12, 62, table, next) { stringSegmentMask(it) }
    }
    /**
     * Cache parallel to encryptedStrings: slot i stays null until decryptString first resolves
     * index i, and later lookups return the cached value.
     */
    private val decryptedStrings = arrayOfNulls<String>(40)

    // Masked string table of the companion, decoded when the class is loaded
    private val companionEncryptedStrings: Array<String?> = arrayOfNulls<String>(3).also { table ->
      unmaskSegments("", 59, 91, table, 0) { companionSegmentMask(it) }
    }
    /**
     * Cache for the three companion entries, filled lazily by decryptCompanionString in the same
     * way as decryptedStrings.
     */
    private val companionDecryptedStrings = arrayOfNulls<String>(3)

    private val logger = Logger.getInstance(ForwardedPortUiData.Companion::class.java)

    private val errorIcon = AllIcons.General.BalloonError
    private val forwardedIcon = AllIcons.General.InspectionsOK
    /**
     * One range check shared by advisePortValueUpdate, getValidPortNumberOrNull and
     * validatePortString, so all three accept exactly PortForwardingConfiguration.validPortsRange.
     */
    private val Int.isPortNumberValid: Boolean
      get() = PortForwardingConfiguration.validPortsRange.contains(this)
    /**
     * These three are getters, not stored values, so the message key is resolved and the bundle is
     * queried again on each read, e.g. each time updatePortStatus sets a tooltip.
     */
    private val errorTooltipMessage: String get() = SplitBackendBundle.message(decryptCompanionString(-421127910 + 39141, -421127910 + 54045, 91010778099416L.toInt()))
    private val forwardedStateTooltipMessage: String get() = SplitBackendBundle.message(decryptCompanionString(1348186020 + 42834, -1348186020 - 26563, 98173014215120L.toInt()))
    private val readOnlyTooltipText: String get() = SplitBackendBundle.message(decryptCompanionString(542891940 - 33747, -542891940 + 34516, 41566150624500L.toInt()))

    /**
     * Splits [blob] into length-prefixed segments, unmasks each one and stores it into [target] starting at [start].
     * Returns the index after the last stored segment.
     */
    private fun unmaskSegments(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int, mask: (Int) -> Int): Int {
      // The first segment's length comes from firstLength. After each segment, the char at the
      // next position holds the following segment's length, and the increment at the top of the
      // loop skips that char. With firstLength 8, chars 0..7 form segment one, char 8 gives length
      // L, and chars 9..8+L form segment two.
      var next = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each char is XORed with seed combined with a per-position mask, and the mask repeats
          // every seven chars because of index % 7.
          chars[index] = (chars[index].code xor (seed xor mask(index % 7))).toChar()
          index++
        } while (index < chars.size)
        target[next++] = String(chars).intern()
        position += length
        // Stops once the position reaches the end of the blob and returns the next free slot,
        // which the caller uses as the start of the following run.
        if (position >= blob.length) return next
        length = blob[position].code
      }
    }

    /**
     * Per-position mask for the string table; only index % 7 is passed in, so position 6 always
     * takes the else branch.
     */
    private fun stringSegmentMask(index: Int): Int = when (index) {
      0 -> 111; 1 -> 63; 2 -> 65; 3 -> 20; 4 -> 127; 5 -> 115; else -> 5
    }

    /**
     * Per-position mask for the companion table, used the same way as stringSegmentMask.
     */
    private fun companionSegmentMask(index: Int): Int = when (index) {
      0 -> 92; 1 -> 25; 2 -> 98; 3 -> 34; 4 -> 82; 5 -> 127; else -> 72
    }

    /**
     * Resolves an entry of the class table: the call-site constants pick the slot and key, and
     * stringShift supplies the per-entry shift.
     */
    private fun decryptString(first: Int, second: Int, seed: Int): String =
      unmaskString(encryptedStrings, decryptedStrings, 0xffffc8bb.toInt(), first, second, seed) { stringShift(it) }

    private fun decryptCompanionString(first: Int, second: Int, seed: Int): String =
      unmaskString(companionEncryptedStrings, companionDecryptedStrings, 0xffffdf27.toInt(), first, second, seed) { companionStringShift(it) }

    // Unmasks a string of the table on first use and caches it
    private fun unmaskString(encrypted: Array<String?>, decrypted: Array<String?>, indexMask: Int, first: Int, second: Int, seed: Int, shiftOf: (Int) -> Int): String {
      // The slot is the low 16 bits of first XOR seed XOR indexMask, so the same constants always
      // select the same cached slot.
      val index = (first xor seed xor indexMask) and 0xffff
      if (decrypted[index] == null) {
        val chars = encrypted[index]!!.toCharArray()
        // The shift is chosen by the low byte of the stored entry's first char, read before any
        // char is changed.
        val shift = shiftOf(chars[0].code and 0xff)
        val key = second xor seed
        // The even-position key is the low byte of second XOR seed minus the shift, wrapped into
        // 0..255. For example, a low byte of 16 with a shift of 40 gives -24, which becomes 232.
        var evenKey = (key and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key is built the same way from the second byte of the combined key.
        var oddKey = ((key and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three (1 becomes 32) and mixes in the char just
            // produced, so every later char depends on all earlier chars at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is interned and stored, so the unmasking runs at most once per slot while
        // that slot is still non-null.
        decrypted[index] = String(chars).intern()
      }
      return decrypted[index]!!
    }

    /**
     * 256-entry shift lookup indexed by a byte value; the else branch covers 255.
     */
    private fun stringShift(code: Int): Int = when (code) {
      0 -> 13; 1 -> 168; 2 -> 103; 3 -> 63; 4 -> 104; 5 -> 152; 6 -> 165; 7 -> 11
      8 -> 96; 9 -> 53; 10 -> 120; 11 -> 34; 12 -> 245; 13 -> 41; 14 -> 235; 15 -> 101
      16 -> 137; 17 -> 241; 18 -> 88; 19 -> 73; 20 -> 253; 21 -> 118; 22 -> 94; 23 -> 154
      24 -> 170; 25 -> 221; 26 -> 243; 27 -> 124; 28 -> 252; 29 -> 229; 30 -> 102; 31 -> 222
      32 -> 82; 33 -> 129; 34 -> 76; 35 -> 121; 36 -> 249; 37 -> 23; 38 -> 135; 39 -> 203
      40 -> 210; 41 -> 166; 42 -> 56; 43 -> 251; 44 -> 33; 45 -> 174; 46 -> 57; 47 -> 86
      48 -> 111; 49 -> 3; 50 -> 155; 51 -> 195; 52 -> 150; 53 -> 64; 54 -> 133; 55 -> 175
      56 -> 233; 57 -> 126; 58 -> 234; 59 -> 68; 60 -> 149; 61 -> 119; 62 -> 207; 63 -> 43
      64 -> 48; 65 -> 153; 66 -> 49; 67 -> 78; 68 -> 74; 69 -> 161; 70 -> 151; 71 -> 58
      72 -> 224; 73 -> 147; 74 -> 209; 75 -> 130; 76 -> 10; 77 -> 77; 78 -> 228; 79 -> 15
      80 -> 180; 81 -> 21; 82 -> 46; 83 -> 216; 84 -> 6; 85 -> 98; 86 -> 8; 87 -> 226
      88 -> 108; 89 -> 236; 90 -> 38; 91 -> 250; 92 -> 125; 93 -> 136; 94 -> 112; 95 -> 200
      96 -> 72; 97 -> 164; 98 -> 62; 99 -> 189; 100 -> 87; 101 -> 54; 102 -> 208; 103 -> 146
      104 -> 197; 105 -> 50; 106 -> 36; 107 -> 178; 108 -> 138; 109 -> 169; 110 -> 117; 111 -> 204
      112 -> 143; 113 -> 127; 114 -> 0; 115 -> 206; 116 -> 123; 117 -> 128; 118 -> 212; 119 -> 191
      120 -> 37; 121 -> 61; 122 -> 199; 123 -> 184; 124 -> 173; 125 -> 122; 126 -> 14; 127 -> 183
      128 -> 55; 129 -> 45; 130 -> 80; 131 -> 83; 132 -> 93; 133 -> 40; 134 -> 28; 135 -> 244
      136 -> 20; 137 -> 2; 138 -> 35; 139 -> 213; 140 -> 182; 141 -> 4; 142 -> 217; 143 -> 100
      144 -> 91; 145 -> 113; 146 -> 134; 147 -> 70; 148 -> 202; 149 -> 230; 150 -> 105; 151 -> 115
      152 -> 17; 153 -> 160; 154 -> 92; 155 -> 198; 156 -> 194; 157 -> 140; 158 -> 89; 159 -> 107
      160 -> 51; 161 -> 90; 162 -> 32; 163 -> 7; 164 -> 181; 165 -> 99; 166 -> 60; 167 -> 247
      168 -> 187; 169 -> 248; 170 -> 12; 171 -> 219; 172 -> 132; 173 -> 185; 174 -> 157; 175 -> 231
      176 -> 218; 177 -> 145; 178 -> 116; 179 -> 81; 180 -> 52; 181 -> 42; 182 -> 171; 183 -> 205
      184 -> 39; 185 -> 27; 186 -> 75; 187 -> 255; 188 -> 188; 189 -> 19; 190 -> 97; 191 -> 26
      192 -> 24; 193 -> 193; 194 -> 211; 195 -> 1; 196 -> 240; 197 -> 141; 198 -> 238; 199 -> 30
      200 -> 85; 201 -> 67; 202 -> 163; 203 -> 31; 204 -> 196; 205 -> 177; 206 -> 9; 207 -> 254
      208 -> 190; 209 -> 22; 210 -> 156; 211 -> 179; 212 -> 106; 213 -> 176; 214 -> 227; 215 -> 159
      216 -> 148; 217 -> 167; 218 -> 5; 219 -> 84; 220 -> 79; 221 -> 172; 222 -> 246; 223 -> 158
      224 -> 59; 225 -> 139; 226 -> 114; 227 -> 215; 228 -> 237; 229 -> 109; 230 -> 142; 231 -> 186
      232 -> 69; 233 -> 144; 234 -> 131; 235 -> 65; 236 -> 29; 237 -> 44; 238 -> 16; 239 -> 220
      240 -> 47; 241 -> 192; 242 -> 66; 243 -> 201; 244 -> 162; 245 -> 25; 246 -> 232; 247 -> 18
      248 -> 242; 249 -> 225; 250 -> 71; 251 -> 223; 252 -> 110; 253 -> 239; 254 -> 95; else -> 214
    }

    /**
     * Companion counterpart of stringShift, with the same shape and use.
     */
    private fun companionStringShift(code: Int): Int = when (code) {
      0 -> 186; 1 -> 189; 2 -> 109; 3 -> 113; 4 -> 220; 5 -> 76; 6 -> 3; 7 -> 201
      8 -> 132; 9 -> 107; 10 -> 214; 11 -> 139; 12 -> 218; 13 -> 137; 14 -> 202; 15 -> 102
      16 -> 40; 17 -> 115; 18 -> 36; 19 -> 87; 20 -> 254; 21 -> 191; 22 -> 242; 23 -> 226
      24 -> 238; 25 -> 164; 26 -> 64; 27 -> 86; 28 -> 249; 29 -> 60; 30 -> 83; 31 -> 158
      32 -> 151; 33 -> 97; 34 -> 142; 35 -> 233; 36 -> 157; 37 -> 221; 38 -> 15; 39 -> 4
      40 -> 195; 41 -> 81; 42 -> 224; 43 -> 177; 44 -> 253; 45 -> 148; 46 -> 215; 47 -> 203
      48 -> 172; 49 -> 74; 50 -> 30; 51 -> 73; 52 -> 165; 53 -> 112; 54 -> 217; 55 -> 58
      56 -> 101; 57 -> 43; 58 -> 93; 59 -> 119; 60 -> 234; 61 -> 127; 62 -> 106; 63 -> 246
      64 -> 92; 65 -> 208; 66 -> 61; 67 -> 252; 68 -> 8; 69 -> 198; 70 -> 241; 71 -> 22
      72 -> 200; 73 -> 229; 74 -> 16; 75 -> 46; 76 -> 44; 77 -> 190; 78 -> 138; 79 -> 146
      80 -> 153; 81 -> 210; 82 -> 152; 83 -> 212; 84 -> 140; 85 -> 18; 86 -> 110; 87 -> 173
      88 -> 126; 89 -> 75; 90 -> 235; 91 -> 94; 92 -> 207; 93 -> 145; 94 -> 53; 95 -> 27
      96 -> 237; 97 -> 59; 98 -> 144; 99 -> 147; 100 -> 167; 101 -> 243; 102 -> 32; 103 -> 169
      104 -> 82; 105 -> 192; 106 -> 149; 107 -> 49; 108 -> 98; 109 -> 219; 110 -> 45; 111 -> 240
      112 -> 123; 113 -> 69; 114 -> 216; 115 -> 99; 116 -> 104; 117 -> 91; 118 -> 193; 119 -> 225
      120 -> 55; 121 -> 187; 122 -> 178; 123 -> 251; 124 -> 28; 125 -> 54; 126 -> 2; 127 -> 9
      128 -> 7; 129 -> 66; 130 -> 56; 131 -> 39; 132 -> 41; 133 -> 118; 134 -> 103; 135 -> 171
      136 -> 10; 137 -> 114; 138 -> 250; 139 -> 150; 140 -> 89; 141 -> 204; 142 -> 232; 143 -> 128
      144 -> 141; 145 -> 125; 146 -> 33; 147 -> 209; 148 -> 184; 149 -> 236; 150 -> 21; 151 -> 12
      152 -> 154; 153 -> 230; 154 -> 11; 155 -> 176; 156 -> 194; 157 -> 6; 158 -> 120; 159 -> 239
      160 -> 155; 161 -> 23; 162 -> 130; 163 -> 244; 164 -> 247; 165 -> 213; 166 -> 143; 167 -> 170
      168 -> 168; 169 -> 68; 170 -> 136; 171 -> 105; 172 -> 48; 173 -> 24; 174 -> 122; 175 -> 227
      176 -> 175; 177 -> 20; 178 -> 108; 179 -> 156; 180 -> 111; 181 -> 100; 182 -> 96; 183 -> 14
      184 -> 37; 185 -> 117; 186 -> 80; 187 -> 84; 188 -> 79; 189 -> 63; 190 -> 197; 191 -> 160
      192 -> 162; 193 -> 161; 194 -> 129; 195 -> 42; 196 -> 77; 197 -> 90; 198 -> 179; 199 -> 95
      200 -> 206; 201 -> 183; 202 -> 26; 203 -> 1; 204 -> 245; 205 -> 135; 206 -> 25; 207 -> 71
      208 -> 182; 209 -> 0; 210 -> 31; 211 -> 19; 212 -> 228; 213 -> 199; 214 -> 248; 215 -> 85
      216 -> 17; 217 -> 223; 218 -> 196; 219 -> 47; 220 -> 70; 221 -> 205; 222 -> 29; 223 -> 51
      224 -> 88; 225 -> 52; 226 -> 180; 227 -> 166; 228 -> 50; 229 -> 72; 230 -> 34; 231 -> 65
      232 -> 5; 233 -> 121; 234 -> 159; 235 -> 255; 236 -> 57; 237 -> 67; 238 -> 174; 239 -> 62
      240 -> 134; 241 -> 116; 242 -> 188; 243 -> 35; 244 -> 131; 245 -> 133; 246 -> 38; 247 -> 13
      248 -> 124; 249 -> 222; 250 -> 78; 251 -> 185; 252 -> 181; 253 -> 231; 254 -> 211; else -> 163
    }
  }

  abstract val name: String
  /**
   * Label for the target port column; asLineInTable lowercases it and capitalises its first letter
   * before display.
   */
  abstract val targetPortPrefix: String
  /**
   * Set from ForwardedPort.targetPortNumber on every reset.
   */
  abstract val targetPortValueProperty: IProperty<String>
  abstract val counterpartPortPrefix: String
  /**
   * Receives the assigned port number as text when updateStateDependentData sees an Assigned
   * state.
   */
  abstract val counterpartPortValueProperty: IProperty<String>
  abstract val isReadOnly: Boolean

  abstract val portToForwardOrNull: Int?

  abstract val preferedServerSocketPortNumberOrNull: Int?

  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Called last in reset, after the base name, description and target port properties already
   * reflect the given port.
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Starts with the constructor argument. Replacing a non-null value triggers reset through the
   * init handler below.
   */
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()
  /**
   * Bound to the remote port text box built in asLineInTable. updatePortStatus reads it to build
   * the direct URL link.
   */
  internal val remotePortValueProperty: Property<String> = Property("")
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  val nameProperty: IProperty<String> = Property("")
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  val descriptionProperty: IProperty<String> = Property("")
  val tooltipProperty: Property<String> = Property("")

  /**
   * Written by the validation results of both the remote and the local text box, so it holds the
   * state of whichever box validated most recently.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean> get() = myHasError

  init {
    // previous is empty on the initial notification and null when the row started without a port,
    // so reset runs only when a port that was already set is replaced.
    forwardedPortProperty.adviseWithPrev(this.lifetime) { previous, _ ->
      if (previous.asNullable != null) {
        reset()
      }
    }
  }

  /**
   * Refreshes the row data from the current [ForwardedPort].
   */
  fun reset() {
    // Without a port, nothing is refreshed and the properties keep their previous values.
    val portData = forwardedPortProperty.value ?: return

    updateTargetPortValueProperty(portData)
    updateNameProperty(portData)
    updateDescriptionProperty(portData)

    // The subclass hook runs after the base updates, so it can rely on the refreshed name,
    // description and target port.
    onReset(portData)
  }

  /**
   * Create [List] of line items which represents line in table component.
   * The order of list elements is the same as order of corresponding table columns.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    // The icon follows statusProperty.icon, and its tooltip follows tooltipProperty, which
    // updatePortStatus and updateRowAsReadonly both write.
    val statusColumn = icon(lifetime, statusProperty.icon).also {
      tooltipProperty.flowInto(lifetime, it.tooltip)
    }
    val nameColumn = textBox(nameProperty, lifetime)
    // Only the first letter is capitalised: a prefix "REMOTE PORT" becomes "Remote port". The
    // counterpart prefix below stays entirely lowercase.
    val targetPortPrefixColumn = richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterpartPortPrefixColumn = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrowColumn = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
    // The text box is created before the grid because the grid's handlers enable and disable it,
    // and both are then handed to the subclass controls.
    val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    // This registers status, port and read-only handlers under the given lifetime, so each call
    // adds another set of them.
    val localPortWithUrlGrid = createLocalPortWithUrl(lifetime, remotePortTextBox, nameColumn)
    val targetPortColumn = getTargetPortControl(localPortWithUrlGrid, remotePortTextBox)
    val counterpartPortColumn = getCounterpartPortControl(localPortWithUrlGrid, remotePortTextBox)


    // Cells follow the iteration order of the columns set. A null set yields an empty row, and the
    // when lists every enum value without an else, so a new column value must get a branch here.
    return columns?.map { column ->
      when (column) {
        PortForwardingBackendControlCenterColumns.STATUS -> statusColumn
        PortForwardingBackendControlCenterColumns.NAME -> nameColumn
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixColumn
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortColumn
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowColumn
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixColumn
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortColumn
      }
    } ?: listOf()
  }

  /**
   * Maps a socket state to a status. Setting the status triggers the handler in
   * createLocalPortWithUrl, which resets the row and rebuilds its local-port cell.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status = when (newState) {
      is ServerSocketPortState.Assigned -> {
        // Written before the status changes, so status listeners already see the assigned port
        // text.
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }
    statusProperty.status.set(status)
  }

  private fun updateTargetPortValueProperty(portData: ForwardedPort) {
    targetPortValueProperty.set(portData.targetPortNumber.toString())
  }

  private fun updateNameProperty(portData: ForwardedPort) {
    val portName = portData.presentation.name ?: ""
    nameProperty.set(portName)
    // Edits to the name property are written back into the captured port's presentation. The same
    // is done for the description below.
    nameProperty.advise(lifetime) { name -> portData.presentation.name = name }
  }

  private fun updateDescriptionProperty(portData: ForwardedPort) {
    val portDescription = portData.presentation.description ?: ""
    descriptionProperty.set(portDescription)
    descriptionProperty.advise(lifetime) { description -> portData.presentation.description = description }
  }

  /**
   * Advise [sourcePortProperty] to execute [portToUpdateProperty] update when changed.
   * Values that are not valid port numbers clear [portToUpdateProperty].
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
    // For example, "8080" is copied across when it lies in validPortsRange, while "abc" or an
    // out-of-range number clears the target to an empty string.
    sourcePortProperty.advise(lifetime) { port ->
      val portNumber = port.toIntOrNull()
      portToUpdateProperty.set(if (portNumber != null && portNumber.isPortNumberValid) port else "")
    }
  }

  /**
   * Returns the parsed port only when it parses and lies in validPortsRange, otherwise null. The
   * debug messages are built inside lambdas, so their strings are only resolved when debug logging
   * is enabled.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val seed = 104780177793364L.toInt()
    val port = portString.toIntOrNull()
    logger.debug { decryptString(-155580090 - 57186, 155580090 + 41787, seed) + port }

    if (port == null) {
      logger.debug { decryptString(-155580090 - 57187, 155711160 - 64012, seed) + portString }
      return null
    }

    val isPortNumberValid = port.isPortNumberValid
    logger.debug {
      decryptString(-155580090 - 57188, 155580090 + 36929, seed) + portString +
      decryptString(-155580090 - 57189, -155580090 - 39977, seed) + isPortNumberValid
    }

    return if (!isPortNumberValid) {
      null
    }
    else {
      logger.debug { decryptString(-155580090 - 57190, 155580090 + 58312, seed) + port }
      port
    }
  }

  /**
   * Create [BeLink] for the port used on the frontend (client:local) side, depending on whether the port is reversed per client.
   */
  private fun createLocalUrlLink(
    lifetime: Lifetime,
    forwardedPort: ForwardedPort,
    localPortValue: String,
    remotePortValue: String
  ): BeLink {
    // Reversed per-client ports open through the client session; other ports get a static link
    // whose target is built from the remote port value.
    return if (forwardedPort.configuration.isPerClientReversedForwardedPort) {
      createReversePortLocalUrlLink(lifetime = lifetime, localPortValue = localPortValue)
    }
    else {
      createDirectPortLocalUrlLink(lifetime = lifetime, localPortValue = localPortValue, remotePortValue = remotePortValue)
    }
  }

  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    // The link shows the local port value but points at an address built from the remote port
    // value.
    return link(localPortValue, lifetime, decryptString(917883210 - 10743, -917883210 - 5581, 123445032146936L.toInt()) + remotePortValue)
  }

  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
    // The action runs on click and looks up the controller session then, asking the client to open
    // the address built from the local port value.
    return link(localPortValue, lifetime) {
      getControllerSession(application).protocol.portForwardingModel.openUrlInBrowser
        .fire(decryptString(161871450 + 45979, 161871450 + 64825, 130725757673813L.toInt()) + localPortValue)
    }
  }

  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    // The validator comes from an open getter, so subclasses can change the rules. Any non-passing
    // result sets hasError to true.
    val validator = getRemotePortTextBoxValidator()
    val textBox = textBox(portProperty, lifetime).withValidationRule(lifetime, validator)
    textBox.validationResult.advise(lifetime) { validationResult ->
      myHasError.set(validationResult.state != ValidationStates.validationPassed)
    }
    return textBox
  }

  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    // The grid starts empty and is filled by the handlers below. Advising delivers the current
    // value at once, so the status view is built first and an exposed or read-only port then
    // overrides it.
    return horizontalGrid { }.also { gxGrid ->
      statusProperty.status.advise(lifetime) { status ->
        reset()
        updatePortStatus(status, remotePortValueTextBox, gxGrid)
      }

      forwardedPortProperty.advise(lifetime) { port ->
        if (port != null && port.configuration.isExposedPort) {
          // The cast throws unless an exposed port's configuration is a UrlExposure.
          updateRowAsExposed(port.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, gxGrid)
        }
        else {
          updatePortStatus(statusProperty.status.value, remotePortValueTextBox, gxGrid)
        }
      }

      // Runs when read-only becomes true, including at registration if it is already true. A later
      // status change rewrites the tooltip again through updatePortStatus.
      isReadOnlyProperty.whenTrue(lifetime) {
        updateRowAsReadonly(remotePortValueTextBox, gxGrid, nameTextBox)
      }
    }
  }

  /**
   * "abc" fails with the first message. A number outside validPortsRange fails with the second
   * message, which receives the number and the range text as arguments. Anything else passes.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val seed = 78074760164423L.toInt()
    val portNumber = portString.toIntOrNull()
    if (portNumber == null) {
      val message = SplitBackendBundle.message(decryptString(-844615080 - 30064, -844615080 - 20643, seed))
      return ValidationCheckResult(message, states = ValidationStates.validationError)
    }

    if (!portNumber.isPortNumberValid) {
      val message = PlatformSplitBundle.message(decryptString(-844615080 - 30063, -844615080 - 45450, seed), portNumber,
                                                PortForwardingConfiguration.validPortsRange.toString())
      return ValidationCheckResult(message, states = ValidationStates.validationError)
    }
    return ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  @Suppress("MemberVisibilityCanBePrivate")
  open fun getLocalPortTextBoxValidator(): ((String) -> ValidationCheckResult) = lambda@{ portString ->
    val seed = 122354770749828L.toInt()
    if (portString.isBlank()) {
      return@lambda ValidationCheckResult(states = ValidationStates.validationPassed)
    }

    val verificationResult = validatePortString(portString)
    if (verificationResult.states != ValidationStates.validationPassed) {
      // Basic port validation failed, nothing to check further
      return@lambda verificationResult
    }

    val portNumber = portString.toIntOrNull()
    if (portNumber == null) {
      ValidationCheckResult(SplitBackendBundle.message(decryptString(257552550 + 28792, 257552550 + 31579, seed)),
                            states = ValidationStates.validationError)
    }
    else if (isFrontendPortAlreadyForwarded(portNumber)) {
      ValidationCheckResult(SplitBackendBundle.message(decryptString(257552550 + 28791, 257552550 + 34860, seed)),
                            states = ValidationStates.validationError)
    }
    else
      ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  @Suppress("MemberVisibilityCanBePrivate")
  open fun getRemotePortTextBoxValidator(): ((String) -> ValidationCheckResult) = lambda@{ portString ->
    val verificationResult = validatePortString(portString)
    if (verificationResult.states != ValidationStates.validationPassed) {
      return@lambda verificationResult
    }

    // toInt parses without error here because validatePortString has just parsed the same string.
    if (isBackendPortAlreadyForwarded(portString.toInt())) {
      ValidationCheckResult(SplitBackendBundle.message(decryptString(1701157530 + 60859, 1701288600 - 45677, 79167430934733L.toInt())),
                            states = ValidationStates.validationError)
    }
    else
      ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    // True when any port known to the per-client manager of the controller session matches this
    // number on the backend side.
    return ForwardedPortsFilter.filterBackendForwardedPorts(PerClientPortForwardingManager.getInstance(getControllerSession(application)).ports, port).isNotEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    // Frontend-side counterpart of isBackendPortAlreadyForwarded, used by the local port
    // validator.
    return ForwardedPortsFilter.filterFrontendForwardedPorts(PerClientPortForwardingManager.getInstance(getControllerSession(application)).ports, port).isNotEmpty()
  }

  /**
   * @param localPortWithUrlGrid combination of textBox or label with [BeLink]. Used for port numbers
   */
  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    // The error defaults remain when the status is Success but the row has no port.
    var icon: Icon = AllIcons.General.BalloonError
    var tooltip: String = errorTooltipMessage
    val rowData = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Success -> {
        // Once forwarding succeeds, the remote port can no longer be edited, and the cell becomes
        // a link.
        remotePortValueTextBox.enabled.set(false)
        if (rowData != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, rowData, localPortValue, remotePortValue))
          // The port's own presentation icon and tooltip take precedence, with the generic
          // forwarded ones as fallback.
          icon = rowData.presentation.icon ?: forwardedIcon
          tooltip = rowData.presentation.tooltip ?: forwardedStateTooltipMessage
        }
      }
      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(rowData)
        val validator = getLocalPortTextBoxValidator()
        // A new text box bound to localPortValueProperty is created on each Pending update, and
        // its validation also feeds hasError.
        val textBox = textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, validator).apply {
          this.validationResult.advise(lifetime) { validationResult ->
            myHasError.set(validationResult.state != ValidationStates.validationPassed)
          }
        }

        localPortWithUrlGrid.setElement(textBox)
      }
      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = errorTooltipMessage
        // The cell shows the generic error text; the reason carried by the Error status is not
        // used here.
        localPortWithUrlGrid.setElement(label(errorTooltipMessage))
      }
    }

    // Icon and tooltip are published once, after the branch has chosen them.
    tooltipProperty.set(tooltip)
    statusProperty.icon.set(icon)
  }

  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
    // Shows the link when a port is present and disables the remote port, local cell and name
    // controls so the row cannot be edited.
    tooltipProperty.set(readOnlyTooltipText)
    val rowData = forwardedPortProperty.value
    if (rowData != null) {
      localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, rowData, localPortValueProperty.value, remotePortValueProperty.value))
    }

    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure, remotePortValueTextBox: BeTextBox, localPortUrlGrid: BeGrid) {
    // The exposed URL becomes the local value, and the link both shows it and points to it. The
    // cell and the remote box are then disabled.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }
}
