/*
 * Implements the platform Balloon interface on the backend without drawing anything locally. It
 * converts the settings' content into a BeBalloon model and publishes that model in the session's
 * shared beBalloons map, keyed by a per-instance integer id. show skips fake balloons,
 * notification balloons, repeat calls and invisible targets. For the rest it registers the content
 * with a ShowingContainer, builds the model, attaches a position context taken from the tracker,
 * and subscribes to hide and removal signals. Every closing path (hide, dispose, the model's
 * hideWithResult, removal from the map) ends in hideAndDispose, which does its work only while the
 * nested lifetime is alive. Trace messages come from a string table in the companion object that
 * is decoded lazily.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * The session selects which BackendPopupModelHost supplies the shared map and parent lifetime. The
 * settings supply the content component, the model settings and the title.
 */
class RdBalloon(private val session: ClientAppSession,
                private val settings: RdBalloonSettings) : Balloon {
  /**
   * State here is shared by all instances: the lazily decoded trace strings and the counter that
   * hands out map ids.
   */
  companion object {
    // packed string table, decoded on demand by decryptString
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Holds 31 slots, the same size as encryptedStrings. A slot is filled on its first request, so
     * each string is decoded at most once and later calls return the cached interned value.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(31)
    private val logger = Logger.getInstance(RdBalloon::class.java)
    /**
     * incrementAndGet makes the first id 1 and gives each instance in the process a distinct key
     * into beBalloons.
     */
    private val idCounter = AtomicInteger()

    /**
     * Both segments fill one array. The second starts at the count returned by the first, so its
     * strings follow directly after the first segment's.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      val count = unpackSegment("", 7, 105, strings, 0)
      unpackSegment("", 28, 112, strings, count)
      return strings
    }

    // Each chunk is prefixed by the char holding the length of the next one
    private fun unpackSegment(packed: String, firstLength: Int, key: Int, strings: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        var position = 0
        do {
          // Each char is XORed with the segment key combined with one of seven masks, chosen by
          // position % 7.
          chars[position] = (chars[position].code xor (key xor segmentMask(position % 7))).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        index += length
        // Stops once the index runs past the packed text. The return value is the next free slot,
        // which unpackStrings uses as the next start.
        if (index >= packed.length) {
          return count
        }
        // The char right after a chunk holds the next chunk's length. The index++ at the top of
        // the loop then steps over that length char before the substring is taken.
        length = packed[index].code
      }
    }

    /**
     * Only indices 0 to 5 have their own case. Since callers pass position % 7, index 6 is the
     * only value that reaches else.
     */
    private fun segmentMask(index: Int): Int = when (index) {
      0 -> 114
      1 -> 110
      2 -> 94
      3 -> 54
      4 -> 25
      5 -> 80
      else -> 41
    }

    /**
     * selector and salt pick the cache slot. seed and salt give two starting keys, both lowered by
     * an offset read from the low byte of the first stored char. Even and odd positions each keep
     * their own running key. After decoding a char, that key is rotated and XORed with the decoded
     * char, so each char depends on every earlier char of the same parity.
     */
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      val slot = (selector xor salt xor 0x6b4e) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val offset = charOffset(chars[0].code and 0xff)
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - offset
        // Wraps a negative key back into 0..255. For example, a low byte of 10 with an offset of
        // 37 gives -27, which becomes 229.
        if (evenKey < 0) {
          evenKey += 256
        }
        // Uses bits 8 to 15 of the mixed value as the odd-position key, lowered and wrapped the
        // same way as the even key.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // ushr 3 combined with shl 5, masked to 8 bits, rotates the key right by three. For
            // example, key 1 becomes 32, which is then XORed with the decoded char.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The decoded text is interned and cached, so the branch above runs only on a slot's first
        // request.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * The caller masks its argument to 0..255. Values 0 to 254 have explicit offsets, so 255 is
     * the only input that falls to else.
     */
    private fun charOffset(code: Int): Int = when (code) {
      0 -> 37
      1 -> 10
      2 -> 40
      3 -> 20
      4 -> 56
      5 -> 17
      6 -> 34
      7 -> 209
      8 -> 231
      9 -> 36
      10 -> 161
      11 -> 169
      12 -> 167
      13 -> 207
      14 -> 48
      15 -> 97
      16 -> 208
      17 -> 93
      18 -> 0
      19 -> 133
      20 -> 63
      21 -> 11
      22 -> 247
      23 -> 192
      24 -> 102
      25 -> 165
      26 -> 150
      27 -> 52
      28 -> 245
      29 -> 196
      30 -> 94
      31 -> 47
      32 -> 54
      33 -> 216
      34 -> 214
      35 -> 243
      36 -> 46
      37 -> 195
      38 -> 64
      39 -> 188
      40 -> 151
      41 -> 200
      42 -> 41
      43 -> 19
      44 -> 232
      45 -> 5
      46 -> 239
      47 -> 6
      48 -> 38
      49 -> 119
      50 -> 27
      51 -> 197
      52 -> 61
      53 -> 2
      54 -> 205
      55 -> 141
      56 -> 198
      57 -> 178
      58 -> 59
      59 -> 31
      60 -> 251
      61 -> 68
      62 -> 201
      63 -> 28
      64 -> 146
      65 -> 134
      66 -> 22
      67 -> 137
      68 -> 83
      69 -> 199
      70 -> 160
      71 -> 162
      72 -> 138
      73 -> 233
      74 -> 108
      75 -> 110
      76 -> 60
      77 -> 76
      78 -> 215
      79 -> 131
      80 -> 191
      81 -> 153
      82 -> 219
      83 -> 85
      84 -> 159
      85 -> 12
      86 -> 255
      87 -> 32
      88 -> 90
      89 -> 30
      90 -> 222
      91 -> 66
      92 -> 84
      93 -> 96
      94 -> 241
      95 -> 226
      96 -> 124
      97 -> 174
      98 -> 139
      99 -> 249
      100 -> 217
      101 -> 73
      102 -> 221
      103 -> 69
      104 -> 223
      105 -> 114
      106 -> 71
      107 -> 45
      108 -> 129
      109 -> 254
      110 -> 99
      111 -> 175
      112 -> 117
      113 -> 177
      114 -> 155
      115 -> 3
      116 -> 104
      117 -> 18
      118 -> 234
      119 -> 29
      120 -> 118
      121 -> 168
      122 -> 44
      123 -> 166
      124 -> 111
      125 -> 79
      126 -> 109
      127 -> 242
      128 -> 202
      129 -> 4
      130 -> 213
      131 -> 26
      132 -> 238
      133 -> 193
      134 -> 55
      135 -> 210
      136 -> 101
      137 -> 98
      138 -> 122
      139 -> 172
      140 -> 156
      141 -> 82
      142 -> 180
      143 -> 185
      144 -> 95
      145 -> 58
      146 -> 203
      147 -> 121
      148 -> 158
      149 -> 24
      150 -> 237
      151 -> 184
      152 -> 211
      153 -> 218
      154 -> 228
      155 -> 229
      156 -> 25
      157 -> 70
      158 -> 107
      159 -> 67
      160 -> 142
      161 -> 230
      162 -> 14
      163 -> 1
      164 -> 227
      165 -> 235
      166 -> 87
      167 -> 253
      168 -> 179
      169 -> 183
      170 -> 16
      171 -> 80
      172 -> 173
      173 -> 89
      174 -> 248
      175 -> 91
      176 -> 244
      177 -> 176
      178 -> 246
      179 -> 140
      180 -> 23
      181 -> 116
      182 -> 8
      183 -> 72
      184 -> 189
      185 -> 149
      186 -> 130
      187 -> 157
      188 -> 143
      189 -> 148
      190 -> 204
      191 -> 112
      192 -> 115
      193 -> 147
      194 -> 163
      195 -> 152
      196 -> 81
      197 -> 75
      198 -> 225
      199 -> 135
      200 -> 88
      201 -> 78
      202 -> 128
      203 -> 236
      204 -> 190
      205 -> 181
      206 -> 21
      207 -> 50
      208 -> 77
      209 -> 220
      210 -> 127
      211 -> 106
      212 -> 240
      213 -> 186
      214 -> 187
      215 -> 182
      216 -> 7
      217 -> 74
      218 -> 51
      219 -> 126
      220 -> 252
      221 -> 145
      222 -> 9
      223 -> 15
      224 -> 170
      225 -> 113
      226 -> 43
      227 -> 164
      228 -> 57
      229 -> 33
      230 -> 171
      231 -> 125
      232 -> 92
      233 -> 206
      234 -> 212
      235 -> 13
      236 -> 39
      237 -> 250
      238 -> 100
      239 -> 103
      240 -> 49
      241 -> 123
      242 -> 154
      243 -> 62
      244 -> 86
      245 -> 53
      246 -> 120
      247 -> 194
      248 -> 42
      249 -> 224
      250 -> 132
      251 -> 136
      252 -> 144
      253 -> 65
      254 -> 105
      else -> 35
    }
  }

  /**
   * A per-session map shared by all balloons. This instance only writes and removes the entry
   * stored under balloonRdMapId.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested in the host's lifetime. Terminating it ends the subscriptions made in show and the
   * lifetime of the converted content. It also serves as the disposed flag checked by
   * hideAndDispose and isDisposed.
   */
  private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime = lifetimeDefinition.lifetime
  /**
   * The id is taken at construction, so an instance that is never shown still consumes a counter
   * value.
   */
  private val balloonRdMapId = idCounter.incrementAndGet()
  /**
   * Stays null until show builds the model, so revalidate does nothing before then.
   */
  private var balloonBeModel: BeBalloon? = null

  /**
   * A set, so adding the same listener twice has no effect. Iteration works on a snapshot, so a
   * listener can add listeners during a callback without breaking the loop.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet<JBPopupListener>()
  private var myOnClickListener: ActionListener? = null

  /**
   * Blocks a second show and is cleared in hideAndDispose. wasFadedIn reports it.
   */
  private var isShown: Boolean = false
  /**
   * Kept so that hideAndDispose can remove the content from the same container it was added to.
   */
  private var showingContainer: ShowingContainer? = null

  /**
   * Wraps the fixed point in a static tracker, so the same show path handles every overload.
   */
  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    show(PositionTracker.Static<Balloon>(target), preferredPosition)
  }

  /**
   * Anchors at the pane's top-left corner, above it. A null pane throws at the !!.
   */
  override fun show(pane: JLayeredPane?) {
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  /**
   * For a component sized 200 by 100, the anchor is (100, 50), with the balloon placed above.
   */
  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val salt = 29860039830968L.toInt()
    logger.trace(decryptString(1427221230 - 25594, -1427221230 - -19409, salt))
    // Returns before any listener is told or anything is registered, so a skipped balloon leaves
    // no trace in the shared map.
    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decryptString(1427221230 - 25593, 1427221230 - 11324, salt))
      return
    }
    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      // For notifications also skip this type
      logger.trace(decryptString(1427221230 - 25596, 1427221230 - (-26418 and 0xFFFF), salt))
      return
    }
    // A second show is ignored until hideAndDispose resets the flag.
    if (isShown) {
      logger.trace(decryptString(1427221230 - 25595, -1427221230 - -22750, salt))
      return
    }
    // With a null tracker or null component the expression yields false and showing continues.
    // Only a known component that is not visible stops it.
    if (tracker?.component?.isVisible?.not() ?: false) {
      logger.trace(decryptString(1427221230 - 25598, 1427221230 - 27038, salt))
      return
    }
    // Listeners get beforeShown before the flag is set and before the model reaches the map.
    fireBeforeShown()
    isShown = true

    // We have to store a ref for our showing container to be able to hide on hide/dispose
    val project = tracker?.component?.let { DataManager.getInstance().getDataContext(it).project }
    showingContainer = ShowingContainer.getInstance(project)
    showingContainer?.add(settings.content)

    // The content is converted for popup use under this balloon's lifetime, so that conversion
    // ends when hideAndDispose terminates the lifetime.
    val beBalloon = BeBalloon(BeBehaviorControl(settings.content.toBeModel(TrackOptions(session,
                                                                                        context = BeConversionContext.POPUP),
                                                                           lifetime)),
                              settings.toBeModel())
    // The position context is set before the model is put into the map, so it is already present
    // when the entry is published.
    enrichContext(beBalloon, tracker, preferredPosition)
    balloonBeModel = beBalloon
    // When the model reports hideWithResult, the balloon closes with the reported ok flag.
    beBalloon.hideWithResult.advise(lifetime) { isOk: Boolean ->
      val lambdaSalt = 53018487323497L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(1410968550 + 25674, -1410968550 + -(-15279 and 0xFFFF), lambdaSalt) + isOk)
      }
      hideAndDispose(isOk)
    }
    // Fires for every add and remove in the shared map, including other balloons' entries. It is
    // subscribed before the entry is inserted below, so this balloon's own insertion also reaches
    // the else branch.
    beBalloons.adviseAddRemove(lifetime) { addRemove: AddRemove, rdMapId: Int, balloon: BeBalloon ->
      val lambdaSalt = 104197131461963L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(1224849150 - 10463, -1224849150 - 5951, lambdaSalt) + addRemove +
                     decryptString(1224849150 - 10464, 1224849150 - 882, lambdaSalt) + rdMapId)
      }
      // Only removal of this balloon's own id closes it, and it closes with ok set to false.
      if (rdMapId == balloonRdMapId && addRemove == AddRemove.Remove) {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(1224849150 - 10469, -1224849150 - 17299, lambdaSalt) + rdMapId)
        }
        hideAndDispose(false)
      }
      else {
        logger.trace(decryptString(1224849150 - 10470, -1224849150 - -8387, lambdaSalt))
      }
    }
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(1427221230 - 25584, 1427221230 - (-27246 and 0xFFFF), salt) + balloonRdMapId +
                   decryptString(1427221230 - 25583, 1427221230 - 32608, salt))
    }

    // The entry is inserted only after both subscriptions exist, so a removal coming from the
    // other side is never missed.
    beBalloons[balloonRdMapId] = beBalloon
    beBalloon.updateLayout.fire(Unit)
    // The publisher is looked up on the application message bus at this point and told that the
    // balloon is shown.
    balloonListener.balloonShown(this)
  }

  private val balloonListener: BalloonListener
    get() = ApplicationManager.getApplication().getMessageBus().syncPublisher(BalloonListener.TOPIC)

  /**
   * Picks a position context according to the kind of component behind the tracker. If no branch
   * yields one, the model's context is left unset.
   */
  private fun enrichContext(beBalloon: BeBalloon,
                            tracker: PositionTracker<Balloon>?,
                            preferredPosition: Balloon.Position?) {
    // 1. try to extract editor, editor gutter or extract point info and set it to model
    val packedPoint = tracker?.recalculateLocation(this) ?: return
    val bePosition = BeUtil.toBePosition(preferredPosition)
    // A static tracker carries no meaningful component of its own, so the point's original
    // component is used instead.
    val packedComponent = when (tracker) {
      is PositionTracker.Static<*> -> packedPoint.originalComponent
      else -> tracker?.component
    }
    when (packedComponent) {
      is EditorComponentImpl -> {
        // Determine content element
        val pointContext = BeBackendContextProvider.getPointContext(session, packedPoint, null)
        // A resolved editor context takes priority. Otherwise the context is built directly from
        // the editor.
        if (pointContext is BePopupPositionEditorContext) {
          beBalloon.context.set(pointContext)
          return
        }

        val editor: Editor = packedComponent.editor
        val textControlId: TextControlId? = editor.getTextControlId()
        // An editor without a text control id cannot be referenced in the model, so no context is
        // set.
        if (textControlId == null) {
          return
        }

        // When the editor has an anchor position, it is converted from visual to logical
        // coordinates and sent as an anchor context. Without one, a plain editor context with the
        // preferred position is sent.
        val anchor = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
        val result = when (anchor) {
          null -> BePopupPositionEditorContext(textControlId, bePosition)
          else -> {
            val logicalPosition = editor.visualToLogicalPosition(anchor)
            val beEditorAnchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
            BePopupPositionEditorAnchorContext(beEditorAnchor, textControlId, bePosition)
          }
        }
        beBalloon.context.set(result)
        return
      }
      is EditorGutterComponentEx -> {
        // Any missing link (non-EditorImpl editor, no synchronizer, no text control id) leaves the
        // context unset. Only the logical line of the point is sent.
        val editorEx = packedComponent.getEditor() as? EditorImpl ?: return
        val synchronizer = BackendEditorHost.getSynchronizer(editorEx) ?: return

        val textControlId = synchronizer.textControlId ?: return
        val logicalPosition = editorEx.xyToLogicalPosition(packedPoint.originalPoint)
        val result = BePopupPositionEditorGutterContext(logicalPosition.line, textControlId = textControlId, position = bePosition)
        beBalloon.context.set(result)
        return
      }
      else -> {
        // Determine content element
        val pointContext = BeBackendContextProvider.getPointContext(session, packedPoint, position = bePosition)
        // For any other component, the context is set only when the provider resolves one.
        if (pointContext != null) {
          beBalloon.context.set(pointContext)
        }
        return
      }
    }
  }

  /**
   * Reports a zero size and ignores setBounds, because the backend never lays out or paints the
   * balloon.
   */
  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  override fun setBounds(bounds: Rectangle?) {
  }

  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  private fun fireBeforeShown() {
    for (listener in myPopupListeners) {
      listener.beforeShown(LightweightWindowEvent(this))
    }
  }

  private fun fireOnClosed(isOk: Boolean) {
    for (listener in myPopupListeners) {
      listener.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  /**
   * The same as hide(false).
   */
  override fun hide() {
    logger.trace(decryptString(-2015463390 - -13997, -2015463390 - -7377, 388826580364L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val salt = 96647763511792L.toInt()
    logger.trace(decryptString(-1885573020 - -12876, -1885573020 - -22198, salt) + ok +
                 decryptString(-1885573020 - -12877, -1885573020 - -31196, salt))
    hideAndDispose(ok)
  }

  /**
   * Any number of calls is harmless. After the first, the terminated lifetime makes later calls
   * return early, including the nested call that Disposer.dispose makes through dispose().
   */
  private fun hideAndDispose(ok: Boolean) {
    val salt = 98506783204199L.toInt()
    logger.trace(decryptString(1708235310 + (-20981 and 0xFFFF), -1708235310 + -(-20538 and 0xFFFF), salt) + ok + "")
    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decryptString(1708235310 + (-20982 and 0xFFFF), -1708235310 + -(-24277 and 0xFFFF), salt))
      return
    }
    logger.trace(decryptString(1708235310 + (-20979 and 0xFFFF), -1708235310 + -(-17089 and 0xFFFF), salt))
    isShown = false
    showingContainer?.remove(settings.content)
    logger.trace(decryptString(1708235310 + (-20980 and 0xFFFF), 1708235310 + (-10384 and 0xFFFF), salt))
    // Terminating the lifetime before removing the map entry detaches the removal handler. The
    // removal below therefore cannot call back into this method.
    lifetimeDefinition.terminate()

    // onClosed runs after termination and before the entry leaves the map.
    fireOnClosed(ok)

    logger.trace(decryptString(1708235310 + (-20977 and 0xFFFF), 1708235310 + 31885, salt) + balloonRdMapId +
                 decryptString(1708235310 + (-20978 and 0xFFFF), -1708235310 - 32338, salt))
    beBalloons.remove(balloonRdMapId)

    // Disposer.dispose calls dispose(), which re-enters hideAndDispose. That call returns at the
    // lifetime check above.
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(enabled: Boolean) {
  }

  /**
   * True from the point show passes its checks until hideAndDispose runs.
   */
  override fun wasFadedIn(): Boolean {
    return isShown
  }

  override fun wasFadedOut(): Boolean {
    return lifetime.isAlive
  }

  /**
   * True once hideAndDispose has terminated the lifetime.
   */
  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  /**
   * Only the settings are updated. No layout update is fired here.
   */
  override fun setTitle(title: String?) {
    settings.setTitle(title)
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  /**
   * Asks the model to update its layout. Both overloads ignore any tracker and do nothing before
   * show has built the model.
   */
  override fun revalidate() {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  /**
   * Only stores the listener. Nothing in show passes it to the model.
   */
  fun setOnClickListener(onClickListener: ActionListener?) {
    this.myOnClickListener = onClickListener
  }
}
