/*
 * Converts properties of Swing components into the matching properties of Be controls: visibility,
 * enabled state, focus, tooltip, margins, borders, size limits and text with a mnemonic. Each
 * converter is an extension that returns either the same control or a wrapped one, so callers can
 * chain them. The conversion context decides whether borders and size limits are carried over.
 * Other helpers send a synthetic left click to a component and check whether a component sits in a
 * modal or settings-like window. A small string table is filled once when the object is
 * initialised and read lazily through decodeString.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.ReflectionDispatch
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import org.jetbrains.annotations.Nls
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

@Suppress("UnstableApiUsage")
object ComponentConverterUtil {
  // Packed string table, unpacked once and decoded on first use
  private val encodedStrings: Array<String?> = arrayOfNulls(20)
  /**
   * Parallel to encodedStrings: an entry stays null until decodeString first asks for that index,
   * and then holds the cached result.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(20)

  /**
   * The second call starts writing at the index the first call returned, so the two packed
   * literals fill one contiguous range of the table. This must run before any decodeString call,
   * because decodeString dereferences the encoded entry with !!.
   */
  init {
    val firstCount = unpackStrings("", 6, 97, 0)
    unpackStrings("", 33, 102, firstCount)
  }

  /**
   * Copies the four basic state flags in one step; a hidden component maps to invisibleState, so
   * callers can choose a state other than Hidden.
   */
  fun BeControl.initDefaultProperties(component: JComponent,
                                      invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  fun Component.getControlVisibility(
    invisibleState: ControlVisibility = ControlVisibility.Hidden,
  ): ControlVisibility {
    return if (!isVisible) {
      invisibleState
    } else {
      ControlVisibility.Visible
    }
  }

  /**
   * Only the four values are checked, so an Insets of (0,0,0,0) counts as empty whatever its
   * class.
   */
  fun Insets.isEmpty(): Boolean = left == 0 && top == 0 && right == 0 && bottom == 0

  /**
   * All-zero insets return the same control without wrapping it. JBInsets hold scaled values and
   * are descaled back first, while plain Insets are passed through unchanged.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    return if (insets.isEmpty()) {
      this
    } else {
      val margin = if (insets is JBInsets) BeMarginsBuilder.margin(
        BeUtil.descale(insets.left),
        BeUtil.descale(insets.top),
        BeUtil.descale(insets.right),
        BeUtil.descale(insets.bottom)
      ) else BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
      this.withMargin(margin)
    }
  }

  /**
   * Copies the raw values with no descaling and no empty check, unlike withMargin above.
   */
  fun Insets.toBeMargin(): BeMargin {
    return BeMarginsBuilder.margin(left, top, right, bottom)
  }

  fun String.toBeLabel(): BeLabel {
    return BeLabel(false).apply {
      text.set(this@toBeLabel)
    }
  }

  /**
   * Branch order matters: a JTree returns the result of its own context test and never reaches the
   * invisible check, so an invisible JTree in TREE_GRID still has its border converted.
   */
  private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean {
    val component = this
    return when {
      component is ActionToolbar -> true
      component is EditorComponentImpl -> true
      component is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      (!component.isVisible) && conversionContext == BeConversionContext.TREE_GRID -> true
      else -> false
    }
  }

  /**
   * An IdeaTitledBorder becomes a titled border that uses its inside left inset and its outside
   * insets as a margin. The two status-bar widget border names are dropped. Any other border turns
   * into a margin from its insets, and a missing border leaves the control unchanged.
   */
  fun BeControl.withBorder(
    component: JComponent,
    conversionContext: BeConversionContext,
  ): BeControl {
    if (component.doNotConvertBorder(conversionContext)) return this
    val border = component.border ?: return this
    if (border is IdeaTitledBorder) {
      return this.withBorder(BeTitledBorder(
        border.title,
        border.insideInsets.left,
        border.outsideInsets.toBeMargin(),
      ))
    }
    if (border is NamedBorder) {
      if (border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName()) return this
      if (border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()) return this
    }
    // Insets are read for this specific component, so borders whose insets depend on the component
    // give the right values.
    val borderInsets = border.getBorderInsets(component)
    return withMargin(borderInsets)
  }

  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean {
    return this == BeConversionContext.POPUP || this == BeConversionContext.TREE_GRID
  }

  /**
   * Only POPUP and TREE_GRID contexts carry size limits. A size is used only if it was set
   * explicitly and both sides are positive; for example, a preferred size of 0x40 is skipped,
   * while 200x40 becomes a preferred size.
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    fun Dimension.isNotEmpty(): Boolean {
      return width > 0 && height > 0
    }

    if (!conversionContext.shouldConvertSizeConstraints()) return this

    var control = this

    // The three checks are independent, so a control can get any mix of preferred, maximum and
    // minimum sizes, each wrapping the result of the one before.
    if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
      control = control.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
    }
    if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
      control = control.withMaxSize(component.maximumSize.width, component.maximumSize.height)
    }
    if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
      control = control.withMinSize(component.minimumSize.width, component.minimumSize.height)
    }

    return control
  }

  /**
   * The mnemonic is processed first, so shortcutIndex is updated even for text types that match
   * neither branch below. Only rich text receives the foreground, and only when it does not come
   * from the look and feel.
   */
  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    val text = processMnemonic(text, mnemonicIndex)

    when (this) {
      is BeRichText -> this.text.set(toRichText(text, currentForeground.getCustomForeground()))
      is BeLabel -> this.text.set(text)
    }
  }

  /**
   * Null text is treated as an empty string. Text that starts with the table prefix, compared
   * without regard to case, is returned as is and shortcutIndex is left alone. With a negative
   * mnemonicIndex, the index is found in the text and the mnemonic marker is removed; otherwise
   * the given index is kept and the text is sent unchanged.
   */
  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    val text = text ?: ""
    if (text.startsWith(decodeString(2131460340 - 22841, -2131460340 - -19556, 54032852103408L.toInt()), ignoreCase = true)) return text
    val mnemonicIndexActual = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(text) else mnemonicIndex
    val textToSend = if (mnemonicIndex < 0) UIUtil.removeMnemonic(text) else text
    shortcutIndex.set(mnemonicIndexActual)
    return textToSend
  }

  // Colors coming from the look and feel are not sent
  internal fun Color?.getCustomForeground(): Color? {
    return when (this) {
      is UIResource -> null
      else -> this
    }
  }


  /**
   * Prefers a non-empty controlId. Otherwise it falls back to the string form of dataId, and to an
   * empty string when dataId has no value.
   */
  internal fun BeControl.getControlOrDataId(): String {
    return controlId.value.ifEmpty {
      dataId.valueOrNull?.toString().orEmpty()
    }
  }

  /**
   * Clicks the centre of bounds, or the point (0,0) when bounds is null, in this component's
   * coordinates. The left-button down mask and BUTTON1 describe a plain left click repeated
   * clickCount times.
   */
  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
    val point = bounds?.let { getCenter(it) } ?: Point()
    // The event time is obtained through a method resolved at run time
    val arguments = ReflectionDispatch.arguments()
    val method = ReflectionDispatch.resolveMethod(2699372488596889709L, 70121813517500L)
    val time = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    IdeEventQueue.getInstance().dispatchEvent(ClickListener.SyntheticClickEvent(this,
                                                                                time,
                                                                                InputEvent.BUTTON1_DOWN_MASK,
                                                                                point.x,
                                                                                point.y,
                                                                                clickCount,
                                                                                false,
                                                                                MouseEvent.BUTTON1))
  }

  /**
   * A null component, or one with no window ancestor, is never counted. Otherwise the window
   * counts if it or any owner is a modal dialog, if its root pane is marked as the settings host
   * window with exactly true, or if its root pane has any non-null value under the second client
   * property key.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) return false
    val window = SwingUtilities.getWindowAncestor(component) ?: return false
    if (isWindowOrItsAncestorModal(window)) return true
    if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) return true
    if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(decodeString(848547180 + 22652, 848547180 + 29857, 40307419493025L.toInt())) != null) return true
    return false
  }

  /**
   * Walks the owner chain upward and stops at the first modal Dialog or at a window with no owner.
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) return true
    val parent = window.owner ?: return false
    return isWindowOrItsAncestorModal(parent)
  }

  // Splits a packed literal into length-prefixed chunks and stores each chunk after undoing its XOR mask
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
    // Entries are written from start onward, and the returned value is the next free index, which
    // lets a second call continue after the first.
    var index = start
    var length = firstLength
    var position = -1
    while (true) {
      position++
      val chars = packed.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor chunkMask(i % 7))).toChar()
      }
      encodedStrings[index++] = String(chars).intern()
      position += length
      if (position >= packed.length) return index
      // After each chunk, the character that follows gives the length of the next chunk. The loop
      // ends once the position reaches the end of the literal.
      length = packed[position].code
    }
  }

  /**
   * Chosen by the character's place within the chunk modulo 7, so places 0..6 each have a fixed
   * value that is combined with the call's key.
   */
  private fun chunkMask(position: Int): Int {
    return when (position) {
      0 -> 82
      1 -> 65
      2 -> 69
      3 -> 9
      4 -> 65
      5 -> 10
      else -> 111
    }
  }

  // Decodes a table entry once and caches the result
  private fun decodeString(selector: Int, seed: Int, key: Int): String {
    // The table index is the low 16 bits of selector xor key xor a fixed mask, and it must fall
    // inside the 20 slots of the arrays.
    val index = (selector xor key xor 0xffff975b.toInt()) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The first character's low byte is mapped through substituteByte, and the result is
      // subtracted from each byte of seed xor key to start the two running keys.
      val offset = substituteByte(chars[0].code and 0xff)
      val mixed = seed xor key
      // A negative difference wraps into 0..255; for example, a low byte of 10 with an offset of
      // 30 gives -20 + 256 = 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 bits within a byte and mixed with the new character, so each output
        // depends on all the earlier characters at the same parity; for example, a key of 1
        // rotates to 32 before mixing.
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The interned result is cached, so later calls with the same index skip the loop and return
      // the same String instance.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * A fixed byte-to-byte lookup. Callers pass a value masked to 0..255, so the else branch is
   * reached only for 255.
   */
  private fun substituteByte(value: Int): Int {
    return when (value) {
      0 -> 174
      1 -> 119
      2 -> 208
      3 -> 94
      4 -> 52
      5 -> 112
      6 -> 120
      7 -> 118
      8 -> 9
      9 -> 215
      10 -> 217
      11 -> 219
      12 -> 213
      13 -> 194
      14 -> 84
      15 -> 221
      16 -> 202
      17 -> 35
      18 -> 205
      19 -> 6
      20 -> 31
      21 -> 92
      22 -> 127
      23 -> 224
      24 -> 44
      25 -> 111
      26 -> 153
      27 -> 40
      28 -> 134
      29 -> 46
      30 -> 32
      31 -> 98
      32 -> 144
      33 -> 131
      34 -> 160
      35 -> 193
      36 -> 74
      37 -> 93
      38 -> 115
      39 -> 171
      40 -> 80
      41 -> 62
      42 -> 173
      43 -> 195
      44 -> 71
      45 -> 87
      46 -> 14
      47 -> 24
      48 -> 178
      49 -> 200
      50 -> 240
      51 -> 201
      52 -> 105
      53 -> 102
      54 -> 211
      55 -> 182
      56 -> 187
      57 -> 37
      58 -> 154
      59 -> 191
      60 -> 238
      61 -> 91
      62 -> 133
      63 -> 39
      64 -> 50
      65 -> 129
      66 -> 36
      67 -> 216
      68 -> 232
      69 -> 185
      70 -> 65
      71 -> 161
      72 -> 83
      73 -> 8
      74 -> 114
      75 -> 247
      76 -> 142
      77 -> 158
      78 -> 55
      79 -> 162
      80 -> 117
      81 -> 223
      82 -> 47
      83 -> 253
      84 -> 189
      85 -> 99
      86 -> 26
      87 -> 241
      88 -> 169
      89 -> 11
      90 -> 235
      91 -> 222
      92 -> 13
      93 -> 199
      94 -> 207
      95 -> 96
      96 -> 3
      97 -> 4
      98 -> 181
      99 -> 25
      100 -> 252
      101 -> 10
      102 -> 42
      103 -> 192
      104 -> 86
      105 -> 186
      106 -> 45
      107 -> 145
      108 -> 245
      109 -> 130
      110 -> 179
      111 -> 7
      112 -> 156
      113 -> 139
      114 -> 244
      115 -> 18
      116 -> 89
      117 -> 231
      118 -> 21
      119 -> 70
      120 -> 164
      121 -> 168
      122 -> 157
      123 -> 34
      124 -> 163
      125 -> 220
      126 -> 125
      127 -> 79
      128 -> 196
      129 -> 155
      130 -> 190
      131 -> 180
      132 -> 147
      133 -> 51
      134 -> 85
      135 -> 123
      136 -> 137
      137 -> 172
      138 -> 135
      139 -> 68
      140 -> 82
      141 -> 197
      142 -> 242
      143 -> 54
      144 -> 28
      145 -> 29
      146 -> 27
      147 -> 49
      148 -> 150
      149 -> 165
      150 -> 104
      151 -> 56
      152 -> 152
      153 -> 132
      154 -> 138
      155 -> 243
      156 -> 126
      157 -> 149
      158 -> 59
      159 -> 141
      160 -> 81
      161 -> 48
      162 -> 38
      163 -> 121
      164 -> 206
      165 -> 254
      166 -> 110
      167 -> 228
      168 -> 140
      169 -> 210
      170 -> 204
      171 -> 95
      172 -> 198
      173 -> 106
      174 -> 226
      175 -> 63
      176 -> 203
      177 -> 76
      178 -> 170
      179 -> 255
      180 -> 66
      181 -> 234
      182 -> 43
      183 -> 159
      184 -> 148
      185 -> 72
      186 -> 53
      187 -> 12
      188 -> 214
      189 -> 109
      190 -> 249
      191 -> 227
      192 -> 113
      193 -> 251
      194 -> 175
      195 -> 146
      196 -> 57
      197 -> 176
      198 -> 209
      199 -> 116
      200 -> 5
      201 -> 61
      202 -> 250
      203 -> 107
      204 -> 136
      205 -> 33
      206 -> 143
      207 -> 15
      208 -> 77
      209 -> 67
      210 -> 17
      211 -> 69
      212 -> 101
      213 -> 233
      214 -> 218
      215 -> 167
      216 -> 30
      217 -> 78
      218 -> 229
      219 -> 183
      220 -> 124
      221 -> 239
      222 -> 88
      223 -> 23
      224 -> 103
      225 -> 75
      226 -> 16
      227 -> 20
      228 -> 58
      229 -> 64
      230 -> 73
      231 -> 166
      232 -> 2
      233 -> 236
      234 -> 90
      235 -> 212
      236 -> 128
      237 -> 246
      238 -> 60
      239 -> 1
      240 -> 177
      241 -> 100
      242 -> 225
      243 -> 184
      244 -> 230
      245 -> 97
      246 -> 122
      247 -> 237
      248 -> 19
      249 -> 188
      250 -> 248
      251 -> 41
      252 -> 22
      253 -> 108
      254 -> 0
      else -> 151
    }
  }

}
