/*
 * Keeps a Swing panel and its remote panel model in sync in both directions while a lifetime is
 * alive. Changes to the model's sizes, cursor, graphics configuration and local components are
 * applied to the panel. The panel's size, screen position and visibility are written back to the
 * model, and drawing is handed to a renderer built from the model's graphics. Every received
 * change and sent update is also reported to the registered signal listeners. Size updates can be
 * merged in a timed queue so that a run of resizes reaches the model as one update.
 */
package com.jetbrains.thinclient.lux.adapter

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.platform.split.connection.wire.entity.stats.EntityStatistics
import com.intellij.platform.split.connection.wire.stats.WireStatsMode
import com.intellij.ui.ScreenUtil
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.platform.codeWithMe.lux.fromLx
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.local.LuxFrontendLocalComponentBinder
import com.jetbrains.thinclient.lux.rendering.LuxRenderer
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import com.jetbrains.thinclient.unattendedHost.toModel
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.event.HierarchyEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every subscription made here is bound to the given lifetime, so ending that lifetime detaches
 * the adapter from both the model and the panel.
 */
class LuxFrontendPanelAdapter(
  private val lifetime: Lifetime,
  private val panel: LuxFrontendPanel,
  private val model: LxPanel
) {
  private val logger = logger<LuxFrontendPanelAdapter>()
  /**
   * When this logger's trace level is enabled, each outgoing update also logs a Throwable, which
   * records the call stack that triggered it.
   */
  private val paranoidLogger = Logger.getInstance(decodeString(-497609134, 497605799, 63926790844789L) + LuxFrontendPanelAdapter::class.java.name)
  /**
   * The registry value is read once for the queue's starting span, and the listener registered in
   * init keeps the queue in step with later changes.
   */
  private val resizingTimespan = Registry.get(decodeString(-497609136, -497603270, 63926790844789L))
  /**
   * The queue is created active, with its merging span in milliseconds taken from the registry
   * value above.
   */
  private val resizingQueue = MergingUpdateQueue(decodeString(-497609135, -497609152, 63926790844789L), resizingTimespan.asInteger(), true, MergingUpdateQueue.ANY_COMPONENT)

  /**
   * Looked up again on every access instead of being stored in a field.
   */
  private val clientService get() = LuxClientService.getInstance()

  /**
   * Built from the model's graphics; painting and the bitmap size are delegated to it.
   */
  private val renderer = LuxRenderer(lifetime, panel, model.graphics)

  /**
   * Listeners are called synchronously and in list order, and nothing here removes them.
   */
  val signalListeners = mutableListOf<LuxFrontendPanel.LuxComponentSignalListener>()

  private fun notifyListenersReceived(name: String, value: Any?) {
    signalListeners.forEach { it.signalReceived(name, value) }
  }

  private fun notifyListenersSent(name: String, value: Any?) {
    signalListeners.forEach { it.signalSent(name, value) }
  }

  /**
   * The listener stays registered only for the given lifetime, which can be shorter than the
   * adapter's.
   */
  fun addRendererListener(lifetime: Lifetime, listener: LuxRendererListener) {
    renderer.listeners.addUnique(lifetime, listener)
  }

  /**
   * The first binder extension whose accept returns true creates the Swing component, and the
   * model's bounds and visibility then drive that component.
   */
  private fun bindLocalComponent(lifetime: Lifetime, lcModel: LxLocalComponent) {
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(1823265898, -1823275098, 23289784382274L) + lcModel::class.simpleName
                   + decodeString(1823265901, 1823259488, 23289784382274L) + model.location)
    }
    notifyListenersReceived(decodeString(1823265900, 1823261601, 23289784382274L), lcModel)

    // If no binder accepts the model, the method returns after notifying listeners, and no
    // component is created or added.
    val binder = LuxFrontendLocalComponentBinder.EP_NAME.extensionList.find { it.accept(lcModel) } ?: return
    val component = binder.bind(lifetime, lcModel, panel)
    lcModel.bounds.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(-530177880, -530156227, 76841790064548L) + it
                     + decodeString(-530177897, 530164442, 76841790064548L) + lcModel.location)
      }
      notifyListenersReceived(decodeString(-530177865, -530181435, 76841790064548L) + lcModel.location
                              + decodeString(-530177866, 530172410, 76841790064548L), it)

      // The model rectangle is converted to AWT bounds, and revalidate makes the layout pick up
      // the new bounds.
      component.bounds = it.fromLx()
      component.revalidate()
    }
    lcModel.visible.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(-1736322898, 1736319769, 119917223229375L) + it
                     + decodeString(-1736322932, 1736334017, 119917223229375L) + lcModel.location)
      }
      notifyListenersReceived(decodeString(-1736322897, 1736324358, 119917223229375L) + lcModel.location
                              + decodeString(-1736322904, 1736336835, 119917223229375L), it)

      component.isVisible = it
    }
    // The component is added only if the lifetime is still alive, and it is removed from the panel
    // when that lifetime ends.
    lifetime.bracketIfAlive({ panel.add(component) }, { panel.remove(component) })
  }

  /**
   * Each instance gets a fresh identity object, and canEat accepts any other ResizeUpdate, so
   * queued resizes collapse into one. The merged update reads the panel size only when it runs on
   * the EDT. For example, ten resizes inside one span produce a single model.size write with the
   * final size.
   */
  private inner class ResizeUpdate : Update(Any()) {
    override fun run() {
      launchOnEDT { doUpdateSizeForModel() }
    }

    override fun canEat(update: Update): Boolean = update is ResizeUpdate
  }

  /**
   * The subscriptions below run once per adapter. The model properties are applied to the panel,
   * and the panel's events are pushed back to the model.
   */
  init {
    model.minimumSize.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(1991723927, -1991711062, 42385040518315L) + it
                     + decodeString(1991723928, -1991720491, 42385040518315L) + model.location)
      }
      notifyListenersReceived(decodeString(1991723944, -1991735540, 42385040518315L), it)

      // Each size change is followed by revalidate so the parent layout sees the new constraint.
      panel.minimumSize = it.fromLx()
      panel.revalidate()
    }

    model.maximumSize.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(-2074929465, 2074911673, 43445669130694L) + it
                     + decodeString(-2074929419, 2074909880, 43445669130694L) + model.location)
      }
      notifyListenersReceived(decodeString(-2074929466, 2074920587, 43445669130694L), it)

      panel.maximumSize = it.fromLx()
      panel.revalidate()
    }

    model.preferredSize.advise(lifetime) {
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(1066211919, -1066223009, 6187981667656L) + it
                     + decodeString(1066211963, -1066233802, 6187981667656L) + model.location)
      }
      notifyListenersReceived(decodeString(1066211918, -1066225355, 6187981667656L), it)

      panel.preferredSize = it.fromLx()
      panel.revalidate()
      panel.repaint()

      // The hosting window is packed again and its bounds are kept on the screen
      if (model is LxWindow) {
        // This is skipped when the panel is not yet inside a window.
        SwingUtilities.windowForComponent(panel)?.let { win ->
          win.pack()

          val bounds = win.bounds
          ScreenUtil.fitToScreen(bounds)
          win.bounds = bounds
        }
      }
    }

    model.cursor.advise(lifetime) {
      notifyListenersReceived(decodeString(-1346465807, 1346446175, 43878732359924L), it)
      UIUtil.setCursor(panel, it.fromLx())
    }

    panel.addComponentListener(LuxPanelResizeListener(panel))

    panel.addHierarchyListener(LuxPanelParentListener(lifetime, panel))

    // The listener is disposed together with a disposable nested in the lifetime, so it does not
    // outlive the adapter.
    resizingTimespan.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        resizingQueue.setMergingTimeSpan(value.asInteger())
      }
    }, lifetime.createNestedDisposable())
    // Each local component is bound with its own entry lifetime. When that entry leaves the model,
    // its subscriptions end and its component is removed from the panel.
    model.localComponents.view(lifetime) { lf, id, lcModel -> bindLocalComponent(lf, lcModel) }

    // Only a change to SHOWING_CHANGED that leaves the panel showing refreshes the renderer.
    // Becoming hidden does nothing.
    panel.addHierarchyListener { e ->
      if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) == 0L) return@addHierarchyListener
      if (!panel.isShowing) return@addHierarchyListener
      updateRenderer()
    }

    panel.addPropertyChangeListener(decodeString(-497609122, 497587127, 63926790844789L)) { e ->
      val gc0 = e.newValue as? GraphicsConfiguration
      if (gc0 != null) {
        val gcModel0 = gc0.toModel()
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(1561561464, 1561590393, 41006786178673L) + model
                       + decodeString(1561561465, 1561587515, 41006786178673L) + gcModel0)
        }
        model.graphicsConfiguration.set(gcModel0)
      }
    }

    // The panel's current configuration is read on the EDT; invokeLaterIfNeeded runs the block at
    // once when already on it. If the panel has none, nothing is sent.
    lifetime.addDisplayChangeListener {
      UIUtil.invokeLaterIfNeeded {
        val gc = panel.getGraphicsConfiguration() ?: return@invokeLaterIfNeeded
        val gcModel = gc.toModel()
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(-345332334, -345339846, 133165806338717L) + model
                       + decodeString(-345332333, -345312802, 133165806338717L) + gcModel)
        }
        model.graphicsConfiguration.set(gcModel)
      }
    }

    // The model's graphics configuration can be set by the two listeners above or from the model's
    // other side, and any new value re-renders through here.
    model.graphicsConfiguration.advise(lifetime) {
      updateRenderer()
    }
  }

  val isVisible: Boolean
    get() = model.visible.valueOrDefault(false)

  fun enableStatisticsGathering() {
    // A missing wireStats gives a null mode, which fails this check before the non-null assertion
    // below is reached.
    require(clientService.wireStats?.statsMode() == WireStatsMode.PerEntity) {
      decodeString(-1107680195, -1107677188, 138011291796236L)
    }
    statisticsData = clientService.wireStats!!.entityStatistics(model.rdid)
  }

  /**
   * The value is sent even when it equals the model's current value. Showing refreshes the
   * renderer before the model changes, and hiding leaves the renderer as it is.
   */
  fun setVisible(v: Boolean) {
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(379621283, -379619219, 140105748539534L) + model.visible.valueOrNull
                   + decodeString(379621282, 379635444, 140105748539534L) + v
                   + decodeString(379621309, -379648528, 140105748539534L) + model.location)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    notifyListenersSent(decodeString(379621308, -379647588, 140105748539534L), v)
    if (v) {
      updateRenderer()
    }

    model.visible.set(v)
  }

  /**
   * Stays null until enableStatisticsGathering succeeds.
   */
  var statisticsData: EntityStatistics? = null
    private set

  fun updatePositionForModel() {
    // AWT throws from locationOnScreen when the panel is not showing, so callers must only use
    // this on a shown panel.
    panel.locationOnScreen.let {
      notifyListenersSent(decodeString(-1351676681, 1351676471, 105167920884679L), it.toLx())
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(-1351676688, -1351648253, 105167920884679L) + model.position.valueOrNull
                     + decodeString(-1351676687, 1351671815, 105167920884679L) + it.toLx()
                     + decodeString(-1351676684, 1351648953, 105167920884679L) + model.location)
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }
      model.position.set(it.toLx())
    }
  }

  fun updateSizeForModel() {
    // An unchanged size is never sent. An unset model size always counts as a change.
    if (panel.size.toLx() == model.size.valueOrNull) return
    val firstUpdate = model.size.valueOrNull == null
    // With frontend layout, a first real size also shows the panel. For example, a hidden panel
    // that reaches 800x600 is made visible before the size is sent.
    if (model.layoutSource == LuxLayoutSource.Frontend && !isVisible) {
      setVisible(true)
    }

    // The first size and a zero merging span are sent at once, other changes are merged in the queue
    if (firstUpdate || resizingTimespan.asInteger() == 0) {
      doUpdateSizeForModel()
    }
    else {
      resizingQueue.queue(ResizeUpdate())
    }
  }

  /**
   * The size is read when the method runs, not when the update was requested, so a merged update
   * sends the latest size.
   */
  private fun doUpdateSizeForModel() {
    val size = panel.size
    // Sizes of one pixel or less in either dimension are never sent. For example, 1x600 or 800x0
    // is dropped without notifying listeners.
    if (size.width <= 1) return
    if (size.height <= 1) return
    notifyListenersSent(decodeString(-558026166, -558013694, 14195424941438L), size.toLx())
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(-558026171, 558033657, 14195424941438L) + model.size.valueOrNull
                   + decodeString(-558026168, 558030526, 14195424941438L) + size.toLx()
                   + decodeString(-558026163, 558020608, 14195424941438L) + model.location)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    model.size.set(size.toLx())
  }

  fun updateRenderer() {
    renderer.updateRenderer()
  }

  fun paintComponent(g: Graphics) {
    // The graphics must be a Graphics2D, or the cast throws.
    renderer.draw(g as Graphics2D)
  }

  protected fun launchOnEDT(runnable: () -> Unit): Job {
    // The job runs in the lifetime's scope, so it is cancelled when the lifetime ends. The any
    // modality lets it run while a modal dialog is open.
    return lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      runnable()
    }
  }

  internal fun forceHostToRepaint(repaintFinishCb: (() -> Unit)? = null) {
    notifyListenersSent(decodeString(1711076993, -1711069151, 10843081347513L), null)
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(1711076998, -1711056364, 10843081347513L) + model.location)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }
    // The callback runs only after the call succeeds. The registry flag decides whether it is
    // deferred with invokeLater or called straight from the success handler.
    model.requestRepaint.startAndAdviseSuccess(Unit) {
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(1957374839, 1957387674, 90845190868065L) + model.location)
      }
      if (repaintFinishCb != null) {
        if (Registry.`is`(decodeString(1957374836, -1957377176, 90845190868065L))) {
          SwingUtilities.invokeLater { repaintFinishCb() }
        } else {
          repaintFinishCb()
        }
      }
    }
  }

  override fun toString(): String {
    // Combines the class name, a decoded separator and the panel's lux id.
    return "${this::class.simpleName}${decodeString(582897312, -582879324, 136356038814110L)}${panel.luxId}"
  }

  internal val bitmapSizeInBytes: Long get() = renderer.bitmapSizeInBytes

  /**
   * Holds every text the adapter uses in encoded form. The texts are unpacked into a table once,
   * when the class initializes, and each one is decoded on first use.
   */
  private companion object {
    // Maps the first char of an encoded string to the base of its two xor streams
    private val SEED_TABLE = intArrayOf(
      33, 104, 161, 4, 244, 120, 68, 165, 142, 169,
      206, 30, 12, 168, 133, 184, 32, 157, 137, 66,
      160, 236, 101, 252, 5, 205, 122, 113, 213, 190,
      203, 56, 8, 51, 80, 175, 159, 83, 97, 109,
      53, 158, 76, 43, 151, 232, 70, 176, 227, 148,
      72, 200, 102, 50, 73, 47, 99, 248, 2, 21,
      123, 78, 197, 210, 255, 219, 223, 129, 152, 251,
      249, 222, 156, 166, 69, 140, 221, 19, 29, 181,
      179, 10, 246, 9, 201, 77, 87, 116, 126, 25,
      107, 225, 134, 75, 93, 170, 229, 65, 45, 42,
      174, 237, 138, 13, 61, 125, 239, 182, 52, 240,
      216, 214, 254, 220, 22, 84, 114, 238, 7, 100,
      20, 44, 139, 224, 145, 86, 171, 85, 226, 58,
      178, 94, 103, 3, 59, 164, 217, 110, 36, 212,
      108, 71, 127, 132, 188, 124, 253, 16, 192, 177,
      121, 98, 245, 250, 209, 24, 0, 46, 106, 228,
      67, 204, 163, 26, 119, 162, 63, 202, 193, 196,
      153, 130, 74, 183, 62, 18, 17, 186, 230, 135,
      234, 79, 155, 23, 131, 54, 235, 112, 211, 81,
      231, 11, 96, 143, 167, 6, 185, 215, 189, 14,
      41, 146, 49, 242, 34, 27, 191, 35, 173, 149,
      115, 218, 15, 92, 60, 28, 136, 172, 91, 243,
      37, 150, 117, 207, 233, 199, 247, 90, 39, 198,
      141, 195, 147, 57, 128, 48, 1, 95, 38, 194,
      187, 111, 31, 82, 208, 241, 40, 88, 105, 118,
      154, 180, 64, 55, 144, 89
    )

    // Per-position masks applied while unpacking the string blobs
    private val XOR_ROUNDS = intArrayOf(16, 21, 89, 22, 28, 53, 25)

    /**
     * Both arrays are indexed by the same slot: each decoded entry caches the result for the
     * encoded entry at that index.
     */
    private val encodedStrings = arrayOfNulls<String>(55)
    private val decodedStrings = arrayOfNulls<String>(55)

    init {
      // The second blob continues at the slot count returned by the first, so the entries fill one
      // unbroken range.
      val next = unpackStrings("", 8, 30, 0)
      unpackStrings("", 29, 48, next)
    }

    // Each entry after the first is preceded by a char holding its length
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, start: Int): Int {
      // The position j restarts at zero for every entry. Length chars are read as they are,
      // without unmasking.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Each char is xored with the fixed mask combined with one of the seven masks, and the
          // masks repeat every seven chars.
          chars[j] = (chars[j].code xor (mask xor XOR_ROUNDS[j % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        offset += length
        // The returned count is the next free slot.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes a string once and caches it; the slot and both xor streams come from the arguments
    private fun decodeString(index: Int, seed: Int, key: Long): String {
      val keyBits = key.toInt()
      // Only the low 32 bits of key take part, and the slot is cut to 16 bits.
      val slot = (index xor keyBits xor 0xffffe723.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char picks the base, which is then subtracted from
        // both starting keys.
        val base = SEED_TABLE[chars[0].code and 0xff]
        val mixed = seed xor keyBits
        // Negative results wrap into 0..255. For example, a low byte of 10 with a base of 30 gives
        // -20, which becomes 236.
        var even = (mixed and 0xff) - base
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - base
        if (odd < 0) odd += 256
        // Even and odd positions use separate keys. After each char, its key is rotated right by
        // three bits within one byte and xored with the decoded char. For example, a key of 0x01
        // rotates to 0x20 before the xor.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached, so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
