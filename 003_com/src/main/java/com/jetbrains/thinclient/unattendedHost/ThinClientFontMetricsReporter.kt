/*
 * Reports measured character advances of the host's UI, editor and monospaced fonts to a
 * remote-control session so the remote side can size text to match. When monitor scales,
 * look-and-feel, editor colors or either of two registry values change, updateFontMetrics rebuilds
 * a full RemoteTextRenderingProperties through getTextRenderingProperties, which measures each
 * font variant at each distinct monitor scale under the relevant hint combinations. Between
 * rebuilds, onMisSizedTextRendering batches keys seen while painting, and sendMetricsIfNotYet
 * measures and fires only those not reported yet. Both paths share sentMetricsKeys, which is reset
 * to the keys of each full report. String constants come at run time from the companion's
 * decodeString.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.ide.ui.AntialiasingType
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.FontFamilyService
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.AppUIUtil
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.FontMetricsAccessor
import com.jetbrains.JBR
import com.jetbrains.codeWithMe.model.CharacterAdvances
import com.jetbrains.codeWithMe.model.FontMetrics
import com.jetbrains.codeWithMe.model.FontMetricsKey
import com.jetbrains.codeWithMe.model.FontType
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteTextRenderingProperties
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsEnabled
import com.jetbrains.rd.platform.codeWithMe.lux.textAntiAliasingHintToLx
import com.jetbrains.rd.platform.codeWithMe.lux.toAwtHint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import javax.swing.SwingUtilities
import javax.swing.UIManager
import sun.java2d.SunGraphicsEnvironment

internal class ThinClientFontMetricsReporter : ThinClientFontMetricsReporterBase {
  /**
   * Font metrics API provided by JBR, see [com.jetbrains.FontMetricsAccessor].
   */
  private val fontMetricsAccessor: FontMetricsAccessor = JBR.getFontMetricsAccessor()

  /**
   * The cast throws ClassCastException on a JVM whose local graphics environment is of another
   * type.
   */
  private val graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment() as SunGraphicsEnvironment

  /**
   * Holds the distinct monitor scale factors in ascending order and is empty until
   * updateMonitorScales runs. With no scales the full report carries no metrics, because
   * captureScaledMetrics loops over this list.
   */
  private val monitorScales = Property<List<Double>>(emptyList())

  /**
   * Reads each screen's default X scale, e.g. screens at 1.0, 2.0 and 1.0 give [1.0, 2.0].
   * Assigning the property lets the subscriber in initialize react.
   */
  private fun updateMonitorScales() {
    monitorScales.value = graphicsEnvironment.screenDevices
      .map { it.defaultConfiguration.defaultTransform.scaleX }
      .distinct()
      .sorted()
  }

  /**
   * Default font size of the AI panel.
   */
  private fun aiPanelDefaultFontSize(baseUiFontSize: Float) = Math.round(baseUiFontSize * 1.1f).toFloat()

  /**
   * Font size-style pairs typically used for UI fonts.
   */
  private fun typicallyUsedFontVariants(baseUiFontSize: Float): List<Pair<Float, Int>> = listOf(
    aiPanelDefaultFontSize(baseUiFontSize) to Font.PLAIN,
    baseUiFontSize to Font.BOLD,
    baseUiFontSize to Font.PLAIN,
    baseUiFontSize - 1 to Font.PLAIN,
    baseUiFontSize - 2 to Font.PLAIN,
    baseUiFontSize - 4 to Font.PLAIN,
  )

  /**
   * Measures one font under one render context: the widths of code points 0..127 plus one CJK
   * ideograph and one Hangul syllable, packed with a key recording type, style, size, the
   * transform's X scale and the hints in protocol form. fontSize goes only into the key, so
   * callers must pass a font already derived at that size.
   */
  private fun captureMetrics(
    fontType: FontType,
    font: Font,
    fontStyle: Int,
    fontSize: Float,
    transform: AffineTransform,
    antialiasingHint: Any,
    fractionalMetricsHint: Any,
  ): FontMetrics {
    // The transform and hints decide how advances are rounded, so the same font gives different
    // widths per scale or hint set.
    val context = FontRenderContext(transform, antialiasingHint, fractionalMetricsHint)

    val codePoint0Metrics = fontMetricsAccessor.getMetrics(font, context)
    // Index i holds the advance of code point i, 128 entries in all.
    val asciiWidths = (0..127).map { fontMetricsAccessor.codePointWidth(codePoint0Metrics, it) }.toFloatArray()

    // Editor fonts are measured with a fallback font for the CJK code points
    val fontToTestCjk = if (fontType == FontType.Editor) UIUtil.getFontWithFallback(font) else font
    val cjkMetrics = fontMetricsAccessor.getMetrics(fontToTestCjk, context)
    val cjkWidth = fontMetricsAccessor.codePointWidth(cjkMetrics, 0x4E00) // 一
    val koreanWidth = fontMetricsAccessor.codePointWidth(cjkMetrics, 0xAC00) // 가

    return FontMetrics(
      FontMetricsKey(fontType, fontStyle, fontSize, transform.scaleX.toFloat(),
                     textAntiAliasingHintToLx(antialiasingHint),
                     fractionalMetricsEnabled(fractionalMetricsHint)),
      CharacterAdvances(asciiWidths, cjkWidth, koreanWidth),
    )
  }

  /**
   * Reads the current UI and editor antialiasing and fractional-metrics settings and logs them
   * with the scales. It then gathers metrics for three font groups; each group is measured only
   * when its font matches a fixed decoded name, and otherwise it is logged and contributes
   * nothing.
   */
  private fun getTextRenderingProperties(): RemoteTextRenderingProperties {
    // Only the low 32 bits of the literal are kept. decodeString combines this value with each
    // pair of seeds to pick and unmask a string.
    val stringKey = 51738501497604L.toInt()
    val uiAntialiasingType = AntialiasingType.getKeyForCurrentScope(false)
    val uiFractionalMetricsHint = AppUIUtil.getAdjustedFractionalMetricsValue()
    val editorAntialiasingType = AntialiasingType.getKeyForCurrentScope(true)
    val editorFractionalMetricsHint = UISettings.getEditorFractionalMetricsHint()

    val scales = monitorScales.value

    // The !! makes a null antialiasing key throw NullPointerException here instead of later inside
    // captureScaledMetrics.
    val uiAntialiasing = textAntiAliasingHintToLx(uiAntialiasingType!!)
    val uiFractionalMetrics = fractionalMetricsEnabled(uiFractionalMetricsHint)
    val editorAntialiasing = textAntiAliasingHintToLx(editorAntialiasingType!!)
    val editorFractionalMetrics = fractionalMetricsEnabled(editorFractionalMetricsHint)

    logger.info(
      decodeString(1325464797, -1325445059, stringKey) + uiAntialiasing +
      decodeString(1325464794, 1325455725, stringKey) + uiFractionalMetrics +
      decodeString(1325464795, -1325437780, stringKey) + editorAntialiasing +
      decodeString(1325464792, 1325444528, stringKey) + editorFractionalMetrics +
      decodeString(1325464793, -1325463001, stringKey) + scales
    )

    // The name check below gates the whole UI group on this font.
    val baseUiFont = UIManager.getFont(decodeString(1325464790, -1325450626, stringKey))
    val baseMetrics: List<FontMetrics> =
      if (baseUiFont.name == decodeString(1325464791, 1325464894, stringKey)) {
        // With base size 13 the variants are 14 plain (13 × 1.1 rounded), 13 bold, 13 plain, 12,
        // 11 and 9 plain. Each is derived from the base font and measured at every scale.
        typicallyUsedFontVariants(baseUiFont.size2D)
          .flatMap { (fontSize, fontStyle) ->
            baseUiFont.deriveFont(fontStyle, fontSize).let { font ->
              captureScaledMetrics(
                scales,
                this,
                editorAntialiasingType,
                uiAntialiasingType,
                editorFractionalMetricsHint,
                uiFractionalMetricsHint,
                FontType.UI,
                font,
                fontStyle,
                fontSize,
              )
            }
          }
          .also {
            // Logs the distinct sizes actually captured, which is an empty list when no scales are
            // known.
            logger.info(decodeString(1325464788, 1325460139, stringKey) + baseUiFont.name +
                        decodeString(1325464789, -1325435870, stringKey) + it.map { m -> m.key.fontSize }.distinct())
          }
      }
      else {
        logger.info(decodeString(1325464786, -1325435852, stringKey))
        emptyList()
      }

    val editorColorsManager = EditorColorsManager.getInstance()
    val editorFontPreferences = editorColorsManager.globalScheme.fontPreferences
    val editorFontFamily = editorFontPreferences.fontFamily
    val editorMetrics: List<FontMetrics> =
      if (editorFontFamily == decodeString(1325464785, -1325448032, stringKey)) {
        // A set, so overlapping sizes are measured once: editor size 13 with UI size 13 gives {13,
        // 14}.
        val editorFontSizes = setOf(
          editorFontPreferences.getSize2D(editorFontFamily),
          baseUiFont.size2D,
          aiPanelDefaultFontSize(baseUiFont.size2D),
        )

        val editorFontRegularSubFamily = editorFontPreferences.regularSubFamily
        val editorFontBoldSubFamily = editorFontPreferences.boldSubFamily

        // Styles 0..3 cover PLAIN, BOLD, ITALIC and BOLD|ITALIC. Two sizes at two scales therefore
        // yield at least 16 entries, and more where the hints differ.
        editorFontSizes.flatMap { fontSize ->
          (0..3).flatMap { fontStyle ->
            FontFamilyService.getFont(
              editorFontFamily,
              editorFontRegularSubFamily,
              editorFontBoldSubFamily,
              fontStyle,
              fontSize,
            ).let { font ->
              captureScaledMetrics(
                scales,
                this,
                editorAntialiasingType,
                uiAntialiasingType,
                editorFractionalMetricsHint,
                uiFractionalMetricsHint,
                FontType.Editor,
                font,
                fontStyle,
                fontSize,
              )
            }
          }
        }
          .also {
            logger.info(decodeString(1325464783, 1325437259, stringKey) + editorFontFamily +
                        decodeString(1325464780, -1325462477, stringKey) + editorFontSizes)
          }
      }
      else {
        logger.info(decodeString(1325464781, 1325441217, stringKey))
        emptyList()
      }

    // Only the plain style at its own size is captured for this font. That gives one entry per
    // scale, since captureScaledMetrics adds no hint variants for the monospaced type.
    val monospacedFont = UIManager.getFont(decodeString(1325464778, -1325445404, stringKey))
    val monospacedFontSize = monospacedFont.size2D
    val monospacedMetrics: List<FontMetrics> =
      if (monospacedFont.name == decodeString(1325464779, 1325462380, stringKey))
        FontType.Monospaced.let { fontType ->
          captureScaledMetrics(
            scales,
            this,
            editorAntialiasingType,
            uiAntialiasingType,
            editorFractionalMetricsHint,
            uiFractionalMetricsHint,
            fontType,
            monospacedFont,
            Font.PLAIN,
            monospacedFontSize,
          )
        }
          .also {
            logger.info(decodeString(1325464776, 1325444997, stringKey) + monospacedFontSize)
          }
      else {
        logger.info(decodeString(1325464777, -1325449258, stringKey))
        emptyList()
      }

    // The list runs UI, then editor, then monospaced. updateFontMetrics records the keys of this
    // list as already sent.
    return RemoteTextRenderingProperties(
      uiAntialiasing,
      uiFractionalMetrics,
      editorAntialiasing,
      editorFractionalMetrics,
      fontMetrics = baseMetrics + editorMetrics + monospacedMetrics,
    )
  }

  private companion object {
    /**
     * Seven masks, cycled by character position in unpackStrings.
     */
    private val UNPACK_MASKS = intArrayOf(40, 58, 59, 43, 32, 119, 62)

    /**
     * The table has 256 entries and is indexed by the low byte of a stored string's first
     * character. The value found is subtracted from both rolling keys in decodeString.
     */
    private val DECODE_SHIFTS = intArrayOf(
      225, 94, 108, 114, 173, 207, 136, 115, 145, 177,
      228, 153, 212, 252, 118, 231, 65, 7, 42, 222,
      56, 22, 213, 41, 219, 181, 148, 69, 80, 238,
      93, 23, 246, 233, 141, 89, 167, 216, 227, 155,
      249, 79, 175, 54, 217, 112, 6, 184, 247, 170,
      188, 116, 96, 160, 224, 12, 46, 55, 63, 198,
      83, 58, 254, 43, 0, 27, 199, 86, 172, 21,
      156, 210, 135, 168, 158, 241, 178, 194, 119, 146,
      48, 34, 77, 129, 174, 235, 66, 200, 102, 31,
      226, 182, 35, 24, 164, 53, 234, 62, 201, 5,
      38, 59, 151, 134, 28, 16, 223, 40, 137, 4,
      208, 95, 26, 44, 211, 9, 192, 244, 14, 17,
      202, 209, 130, 64, 10, 107, 87, 51, 248, 230,
      139, 91, 159, 70, 189, 196, 33, 120, 133, 99,
      111, 154, 73, 197, 245, 171, 253, 60, 161, 78,
      97, 29, 90, 220, 18, 105, 140, 162, 128, 237,
      255, 47, 206, 98, 20, 218, 76, 72, 126, 131,
      15, 82, 150, 124, 185, 11, 36, 232, 125, 243,
      152, 250, 101, 157, 109, 214, 144, 67, 122, 13,
      45, 147, 110, 61, 127, 84, 32, 25, 117, 49,
      103, 239, 52, 215, 1, 163, 165, 2, 143, 81,
      240, 176, 37, 204, 74, 251, 236, 149, 57, 203,
      242, 190, 19, 205, 221, 142, 85, 123, 100, 191,
      166, 104, 186, 88, 169, 3, 8, 195, 193, 121,
      229, 39, 138, 113, 75, 50, 92, 30, 187, 132,
      71, 179, 183, 106, 68, 180,
    )

    /**
     * Unpacked but still encoded strings, filled once in init; decodeString indexes into this
     * array by slot.
     */
    private val encodedStrings: Array<String?>

    /**
     * Holds each slot's decoded value after its first use, so a slot is unmasked only once.
     */
    private val decodedStrings = arrayOfNulls<String>(45)

    /**
     * Two unpacking passes fill one array. The second pass starts at the count returned by the
     * first, so its strings follow without overwriting.
     */
    init {
      val strings = arrayOfNulls<String>(45)
      val count = unpackStrings("", 'F'.code, 87, strings, 0)
      unpackStrings("", 2, 19, strings, count)
      encodedStrings = strings
    }

    // Splits length-prefixed chunks of the packed data and unmasks each of them
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var index = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(index, index + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the pass key combined with a mask chosen by its position
          // mod 7. XOR is its own inverse.
          chars[j] = (chars[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
        }
        // The returned count is the next free index in target.
        target[count++] = String(chars).intern()
        index += length
        if (index >= data.length) {
          return count
        }
        // The character after a chunk holds the next chunk's length; its code is read and then
        // skipped.
        length = data[index].code
        index++
      }
    }

    /**
     * Picks a slot from slotSeed and stringKey and returns the cached result if there is one.
     * Otherwise it unmasks the stored string with two rolling byte keys, one for even positions
     * and one for odd, and caches the result.
     */
    private fun decodeString(slotSeed: Int, keySeed: Int, stringKey: Int): String {
      // The caller's seeds must pair with its own stringKey to land on the intended slot; the mask
      // keeps the slot within 16 bits.
      val slot = (slotSeed xor stringKey xor 0x3fda) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The offset depends only on the stored first character, read before any unmasking.
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixed = keySeed xor stringKey
      // The low byte of mixed seeds the even key and the next byte seeds the odd key. Each is
      // lowered by shift and wrapped into 0..255, e.g. 10 minus 30 gives 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The next key is the previous key rotated right by 3 within a byte, XORed with the
          // character just decoded; e.g. 0x12 rotates to 0x42. Each output therefore depends on
          // all earlier characters of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }

    /**
     * Measures one font at every monitor scale. For each scale, the first entry uses the hints of
     * the font's own group, and extra entries cover the other group's hints where they differ.
     */
    private fun captureScaledMetrics(
      scales: List<Double>,
      reporter: ThinClientFontMetricsReporter,
      editorAntialiasingType: Any?,
      uiAntialiasingType: Any?,
      editorFractionalMetricsHint: Any,
      uiFractionalMetricsHint: Any,
      fontType: FontType,
      font: Font,
      fontStyle: Int,
      fontSize: Float,
    ): List<FontMetrics> {
      val result = mutableListOf<FontMetrics>()
      for (monitorScale in scales) {
        // Uniform scaling mirrors a monitor's default transform, so widths come out in device
        // units for that scale.
        val transform = AffineTransform.getScaleInstance(monitorScale, monitorScale)
        result += reporter.captureMetrics(
          fontType,
          font,
          fontStyle,
          fontSize,
          transform,
          antialiasingHint = (if (fontType == FontType.Editor) editorAntialiasingType else uiAntialiasingType)!!,
          fractionalMetricsHint = if (fontType == FontType.Editor) editorFractionalMetricsHint else uiFractionalMetricsHint,
        )

        // Variants mixing UI and editor hints, captured only where those hints differ
        if (fontType != FontType.Monospaced && editorFractionalMetricsHint != uiFractionalMetricsHint ||
            fontType == FontType.Editor && editorAntialiasingType != uiAntialiasingType) {
          // In the condition above, && binds tighter than ||. A UI font with differing fractional
          // hints gets UI antialiasing with editor fractional metrics. An editor font whose
          // antialiasing or fractional hint differs gets the full UI hint pair. A monospaced font
          // never gets this entry.
          result += reporter.captureMetrics(
            fontType,
            font,
            fontStyle,
            fontSize,
            transform,
            antialiasingHint = uiAntialiasingType!!,
            fractionalMetricsHint = if (fontType == FontType.Editor) uiFractionalMetricsHint else editorFractionalMetricsHint,
          )
        }

        // Only editor fonts with both hints differing reach this branch. It adds UI antialiasing
        // with editor fractional metrics, so such fonts get three entries per scale.
        if (fontType == FontType.Editor && editorAntialiasingType != uiAntialiasingType &&
            editorFractionalMetricsHint != uiFractionalMetricsHint) {
          result += reporter.captureMetrics(
            fontType,
            font,
            fontStyle,
            fontSize,
            transform,
            antialiasingHint = uiAntialiasingType!!,
            fractionalMetricsHint = editorFractionalMetricsHint,
          )
        }
      }
      return result
    }
  }

  /**
   * Binds every trigger for a full report to the given lifetime. Display changes recompute
   * monitorScales, and changes to the scales, the look-and-feel, editor colors or two registry
   * values each call updateFontMetrics.
   */
  override fun initialize(
    lifetime: Lifetime,
    session: RemoteControlSession,
  ) {
    val stringKey = 89493107330798L.toInt()
    // The message bus and registry listeners are registered against this disposable, so they are
    // removed when the lifetime ends.
    val disposable = lifetime.createNestedDisposable()

    addDisplayChangeListener(lifetime) {
      // invokeLaterIfNeeded runs the update directly on the event dispatch thread, or posts it
      // there when called from any other thread.
      UIUtil.invokeLaterIfNeeded {
        updateMonitorScales()
      }
    }

    // Sets the scales before the subscription below, so any report built from it sees the current
    // monitors.
    updateMonitorScales()

    monitorScales.advise(lifetime) {
      updateFontMetrics(session)
    }

    val connection = application.messageBus.connect(disposable)
    connection.subscribe(LafManagerListener.TOPIC, LafManagerListener {
      updateFontMetrics(session)
    })
    connection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      updateFontMetrics(session)
    })

    Registry.get(decodeString(-1126207192, -1126217969, stringKey)).addListener(object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
          updateFontMetrics(session)
        }
      }, disposable)

    Registry.get(decodeString(-1126207191, -1126214862, stringKey)).addListener(object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
          updateFontMetrics(session)
        }
      }, disposable)
  }

  /**
   * Keys already sent to the session, either in the last full report or on demand; a key found
   * here is not reported again.
   */
  private val sentMetricsKeys = mutableSetOf<FontMetricsKey>()

  /**
   * Keys collected since the last batch was sent. An empty set means no send is pending.
   */
  private val scheduledMetricsKeys = mutableSetOf<FontMetricsKey>()

  /**
   * Turns the graphics' current font, scale and hints into a key and queues it. It does nothing
   * unless a registry flag is on, and it ignores fonts whose family matches none of three decoded
   * names.
   */
  override fun onMisSizedTextRendering(session: RemoteControlSession, g: Graphics2D) {
    val stringKey = 111168728751392L.toInt()
    if (!Registry.`is`(decodeString(2090230501, -2090232196, stringKey), false)) {
      return
    }

    val font = g.font
    val logicalFontType = when (font.family) {
      decodeString(2090230490, -2090223957, stringKey) -> FontType.UI
      decodeString(2090230491, 2090236337, stringKey) -> FontType.Monospaced
      decodeString(2090230488, -2090218502, stringKey) -> FontType.Editor
      else -> return
    }

    val key = FontMetricsKey(
      logicalFontType,
      font.style,
      font.size2D,
      g.deviceConfiguration.defaultTransform.scaleX.toFloat(),
      textAntiAliasingHintToLx(g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)),
      fractionalMetricsEnabled(g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS)),
    )

    // Read before adding, so only the first new key of a batch posts the send and later keys join
    // that pending batch. For example, keys A, B, A arriving before the event runs give one post
    // and the batch {A, B}.
    val shouldScheduleLater = scheduledMetricsKeys.isEmpty()
    // A key already in the pending batch is dropped.
    if (!scheduledMetricsKeys.add(key)) {
      return
    }

    if (shouldScheduleLater) {
      SwingUtilities.invokeLater {
        // Clearing after sending empties the batch, so the next new key posts a fresh send.
        sendMetricsIfNotYet(session, scheduledMetricsKeys)
        scheduledMetricsKeys.clear()
      }
    }
  }

  /**
   * Measures and fires, in one event, metrics for the given keys not yet in sentMetricsKeys. Each
   * key is recorded as sent before it is measured, and keys already sent are only logged at debug
   * level.
   */
  private fun sendMetricsIfNotYet(session: RemoteControlSession, keys: Collection<FontMetricsKey>) {
    val stringKey = 19080238680816L.toInt()
    val fontMetrics = mutableListOf<FontMetrics>()

    keys.forEach { key ->
      if (sentMetricsKeys.add(key)) {
        val font = when (key.fontType) {
          // The font is rebuilt from the key's style and size, since the key holds no Font.
          FontType.UI -> UIManager.getFont(decodeString(1993962767, 1993960127, stringKey)).deriveFont(key.style, key.fontSize)

          FontType.Editor -> {
            val editorFontPreferences = EditorColorsManager.getInstance().globalScheme.fontPreferences
            FontFamilyService.getFont(
              decodeString(1993962760, -1993941974, stringKey),
              editorFontPreferences.regularSubFamily,
              editorFontPreferences.boldSubFamily,
              key.style,
              key.fontSize,
            )
          }

          FontType.Monospaced -> UIManager.getFont(decodeString(1993962764, 1993960095, stringKey)).deriveFont(key.style, key.fontSize)
        }

        // Turns the key's monitorScale into a uniform transform and its stored hints back into AWT
        // hint values. This recreates the context the key was made from.
        val transform = AffineTransform.getScaleInstance(key.monitorScale.toDouble(), key.monitorScale.toDouble())
        val metrics = captureMetrics(key.fontType, font, key.style, key.fontSize, transform, key.antiAliasing.toAwtHint(), key.fractionalMetrics.fractionalMetricsAwtHint())

        logger.info(decodeString(1993962765, -1993940074, stringKey) + key)
        fontMetrics += metrics
      }
      else if (logger.isDebugEnabled) {
        logger.debug(decodeString(1993962754, -1993937807, stringKey) + key + decodeString(1993962755, 1993933684, stringKey))
      }
    }

    // No event is fired when every key had been sent before.
    if (fontMetrics.isNotEmpty()) {
      session.additionalFontMetrics.fire(fontMetrics)
    }
  }

  /**
   * Rebuilds and publishes the full report only while a registry flag is on; otherwise
   * sentMetricsKeys is left unchanged.
   */
  private fun updateFontMetrics(session: RemoteControlSession) {
    val stringKey = 24287313706767L.toInt()
    if (Registry.`is`(decodeString(-726368001, -726364865, stringKey), false)) {
      val properties = getTextRenderingProperties()
      session.textRenderingProperties.set(properties)

      // clear `sentMetricsKeys` and pre-set with the sent fonts to avoid duplicated reports.
      sentMetricsKeys.clear()
      // From here on, on-demand reports skip every key covered by this report until the next
      // rebuild.
      properties.fontMetrics.forEach {
        sentMetricsKeys.add(it.key)
      }
    }
  }
}
