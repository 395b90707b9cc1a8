/*
 * Publishes and maintains the backend side of a remote settings dialog for one client app session.
 * Under a per-project key in the protocol's remoteSettingsSessions map it stores a
 * RemoteSettingsSession, builds Swing components for the configurables the client opens, and
 * relays the client's apply, reset and modified checks to those configurables. requestRefresh
 * merges overlapping calls into one EDT task. That task replaces the session at once, or waits
 * until the old one reports canBeDisposed. Components are cached by configurable identity and
 * disposed together when the dialog applies or cancels. The companion turns numeric codes into log
 * text, bundle keys and a Key name, caching each decoded slot.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Every subscription, data provider and coroutine started here is bound to lifetime. The project
 * may be null, and then the session key carries a null project id.
 */
class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  internal val session: ClientAppSession,
) {
  /**
   * Identifies this host's single entry in model.remoteSettingsSessions, so each project id has at
   * most one live session.
   */
  internal val key = RemoteSettingsSessionKey(project?.rdProjectId)
  /**
   * Is true while a refresh task is queued but has not started yet, so extra requests in that
   * window are dropped.
   */
  private val isRefreshRequested = AtomicBoolean(false)

  /**
   * Is read from the session's protocol on each access rather than stored.
   */
  internal val model: RemoteSettingsModel
    get() = session.protocol.remoteSettingsModel

  /**
   * Uses reference identity, so two configurables that compare equal still get separate
   * components. getComponent fills it and disposeComponents empties it.
   */
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent>()
  /**
   * Returns the cached component if there is one. If there is none and createIfNeeded is false, it
   * returns null without creating anything. Otherwise it builds the component through
   * ConfigurableCardPanel and caches it, so later calls return the same instance.
   */
  internal fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    initializedConfigurables[configurable]?.let { return it }
    if (!createIfNeeded) return null
    val newComponent = ConfigurableCardPanel.createConfigurableComponent(configurable)
    initializedConfigurables[configurable] = newComponent
    return newComponent
  }

  /**
   * Calls disposeUIResources on every configurable that got a component, then clears the map, so
   * the next getComponent builds a fresh component.
   */
  private fun disposeComponents() {
    initializedConfigurables.keys.forEach(Configurable::disposeUIResources)
    initializedConfigurables.clear()
  }

  /**
   * Runs the first step on the EDT before subscribing to dynamic plugin events. The message bus
   * connection uses a disposable nested in lifetime, so the subscription ends with it. The
   * returned Job completes after both steps.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT, BackendRemoteSettingsHostBindClosure1x1(this@BackendRemoteSettingsHost))
    ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(DynamicPluginListener.TOPIC, BackendRemoteSettingsHostBindClosure1x2(this@BackendRemoteSettingsHost))
  }

  /**
   * may be called concurrently
   */
  internal fun requestRefresh() {
    // Only the caller that flips the flag from false to true launches a task; concurrent callers
    // return at once.
    if (!isRefreshRequested.compareAndSet(false, true)) return
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      // Clears the flag before refreshing, so a request that arrives during the refresh queues one
      // more task instead of being lost.
      isRefreshRequested.set(false)
      refreshRemoteSettingsModel()
    }
  }

  /**
   * Picks one of four cases for the existing session: none, disposable, already waiting, or live.
   * Trace: the first call creates a session; a later call on a live session marks it planned and
   * waits; when it becomes disposable, requestRefresh reruns this and takes the canBeDisposed
   * branch.
   */
  private suspend fun refreshRemoteSettingsModel() {
    // Long.toInt keeps the low 32 bits; each call site passes its own salt to decryptString
    // together with its codes.
    val salt = 36780300266023L.toInt()
    val previousSession = model.remoteSettingsSessions[key]
    if (previousSession == null) {
      //create new when no session exists yet
      LOG.trace(decryptString(1799722170 - (-19300).toChar().code, 1799591100 + (-891).toChar().code, salt))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    // The old session may be replaced at once because it reports it can already be disposed.
    if (previousSession.canBeDisposed.value) {
      //create new when the previous session can already be disposed
      LOG.trace(decryptString(1799722170 - (-19295).toChar().code, -1799722170 - -(-5366).toChar().code, salt))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    // An earlier call already set plannedToDispose and attached the watcher below, so adding a
    // second watcher is avoided.
    if (previousSession.plannedToDispose.value) {
      LOG.trace(decryptString(1799722170 - (-19297).toChar().code, -1799722170 - -(-11089).toChar().code, salt))
      return
    }

    LOG.trace(decryptString(1799722170 - (-19294).toChar().code, -1799722170 - -(-12390).toChar().code, salt))
    // The flag is set before advising, so refreshes that arrive meanwhile stop at the
    // plannedToDispose branch above.
    previousSession.plannedToDispose.set(true)
    previousSession.canBeDisposed.advise(lifetime) { canBeDisposed ->
      //request a refresh once the previous session can be disposed
      val adviseSalt = 62974798933531L.toInt()
      // Logs the new canBeDisposed value appended to the decoded text.
      LOG.trace(decryptString(-1988462970 - -11695, 1988462970 - (-32404).toChar().code, adviseSalt) + canBeDisposed + "")
      if (canBeDisposed) {
        LOG.trace(decryptString(-1988462970 - -11694, -1988462970 - -6164, adviseSalt))
        requestRefresh()
      }
    }
  }

  /**
   * Runs off the EDT on Dispatchers.Default. A client that is not the controller gets a session
   * with empty configurable and group lists and no handlers.
   */
  internal suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
    if (!session.isController) {
      return@withContext RemoteSettingsSession(emptyList(), emptyList())
    }
    val storage = BackendConfigurablesStorage(project)
    // This local session shadows the host's session property until the end of the block; the
    // host's own session is reached through this@BackendRemoteSettingsHost.
    val session = RemoteSettingsSession(storage.configurablesInfos, storage.groupInfos)
    // An insertion-ordered set, so a configurable opened more than once is checked and applied
    // only once, in the order it was first opened.
    val probablyChangedConfigurables = linkedSetOf<UnnamedConfigurable>()
    val group = BackendRemoteSettingsHostCreateNewSessionGroupClosure2x1(storage)
    val mySettings = BackendRemoteSettingsHostCreateNewSessionMySettingsClosure2x1(session, this@BackendRemoteSettingsHost,
                                                                                    probablyChangedConfigurables, listOf(group))

    // Runs on both apply and cancel, so the next dialog starts with no tracked configurables and
    // no cached components.
    fun cleanupOnDialogClose() {
      probablyChangedConfigurables.clear()
      disposeComponents()
    }

    val dataContextPanel = JPanel()
    // Registers only while lifetime is alive and removes the provider when it ends. Lookups for
    // Settings.KEY get mySettings; every other id gets null.
    lifetime.bracketIfAlive({ DataManager.registerDataProvider(dataContextPanel) { id -> if (Settings.KEY.`is`(id)) mySettings else null } }) {
      DataManager.removeDataProvider(dataContextPanel)
    }

    // Applying comes before cleanup because cleanup clears the tracked set and disposes the
    // components the configurables still use.
    session.apply.advise(lifetime) {
      applyChangesIfNeed(probablyChangedConfigurables)
      cleanupOnDialogClose()
    }
    // Cancel only cleans up, so edits that were not applied are discarded with the components.
    session.cancel.advise(lifetime) {
      cleanupOnDialogClose()
    }

    // Is lazy, so the spotlights manager is built only when the first content component is shown.
    val spotlightsManager: Lazy<BackendSpotlightsManager> = lazy {
      BackendSpotlightsManager(
        project,
        listOf(group),
        session,
        lifetime,
        lifetime.coroutineScope
      )
    }

    // Is called for each configurable model the client adds. configurableModelLifetime ends when
    // that entry is removed or replaced, which detaches all handlers wired below.
    session.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
      val configurable = storage.getConfigurable(configurableId)

      if (configurable == null) {
        // An unknown id gets an error label instead of a component and is not tracked for apply.
        showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
        return@view
      }

      // Tracked before wiring, so the configurable is checked on apply even if its content is
      // never shown.
      probablyChangedConfigurables.add(configurable)

      initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextPanel)
    }

    LOG.trace(decryptSessionString(-1595646180 + -(-28442).toChar().code, -1595646180 + -(-21732).toChar().code,
                                   90204498834051L.toInt()))
    session
  }

  /**
   * Wires one configurable's protocol signals to the configurable, running each call under the
   * local ClientId rather than the remote one.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextPanel: JComponent,
  ) {
    // Built eagerly so every handler below shares one component. A null result is handled in
    // createComponent by sending empty content.
    val component = ClientId.withExplicitClientId(ClientId.localId) { getComponent(configurable, true) }
    // A ConfigurationException is logged as a warning and shown to the user; any other exception
    // from apply is not caught here.
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) { configurable.reset() }
    }
    // Answers a client query by writing the configurable's current isModified into the model's
    // property.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      configurableModel.isModified.set(ClientId.withExplicitClientId(ClientId.localId) { configurable.isModified })
    }

    // Each non-null content model gets its own lifetime lt, so the transferred control is released
    // when that model changes or is cleared.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { lt, contentComponentModel ->
      createComponent(contentComponentModel, configurable, component, lt, spotlightsManager.value, dataContextPanel)
    }

    // The top component is wired only when asTopComponentProvider yields a provider.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { lt, topComponentModel ->
        createComponent(topComponentModel, topComponentProvider, lt)
      }
    }
  }

  /**
   * Logs the missing id as an error, and fills each content model the client later sets with a
   * label showing the same message. A null content model is skipped through the safe calls.
   */
  private fun showConfigurableNotFoundError(
    configurableId: String,
    configurableModel: ConfigurableModel,
    lifetime: Lifetime,
  ) {
    val msg = SplitBackendBundle.message(
      decryptString(782750040 - (-32741).toChar().code, -782750040 - -21296, 25167725648655L.toInt()), configurableId)
    LOG.error(msg)
    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      contentComponentModel?.content?.set(BeControlConfigurableComponentContent(label(msg)))
    }
  }

  /**
   * Sends empty content when there is no Swing component. Otherwise it installs the spotlight
   * painter, wraps the component for direct transfer and publishes it. Passing dataContextPanel
   * routes data lookups to the Settings.KEY provider.
   */
  private fun createComponent(
    contentModel: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    if (configurableComponent == null) {
      contentModel.content.set(EmptyConfigurableComponentContent())
      return
    }
    spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)
    // This is the host's client session, not a RemoteSettingsSession.
    val control = createDirectTransferComponent(lifetime, session, configurableComponent, dataContextPanel = dataContextPanel)
    (SwingUtilities.getWindowAncestor(configurableComponent) as? JDialog)?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
    contentModel.content.set(BeControlConfigurableComponentContent(control))
  }

  private fun createComponent(
    topComponentModel: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime,
  ) {
    // The controller model is published before the center panel is built, so it is already
    // attached when the provider uses the controller.
    val model = TopComponentControllerModel()
    topComponentModel.topComponentControllerModel.set(model)
    val controller = BackendRemoteSettingsHostCreateComponentComponentControllerClosure(model, lifetime, this)
    val centralPanel = topComponentProvider.getCenterComponent(controller)
    val control = createDirectTransferComponent(lifetime, session, centralPanel)
    topComponentModel.topComponent.set(control)
  }

  /**
   * Works in two timed phases: filter by isModified, then apply. The check time and apply time,
   * together with the counts of candidates, modified configurables and errors, go into one log
   * line.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: Set<UnnamedConfigurable>) {
    val salt = 64639623546118L.toInt()
    val start = System.currentTimeMillis()
    var isModifiedErrors = 0
    var applyErrors = 0
    // A configurable whose isModified throws is treated as unmodified and counted in
    // isModifiedErrors, so one failure does not stop the others.
    val modifiedConfigurables = probablyChangedConfigurables.filter {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { it.isModified }
      }
      catch (e: Throwable) {
        isModifiedErrors++
        LOG.error(e)
        false
      }
    }
    val checkTime = System.currentTimeMillis() - start
    // A ConfigurationException is shown to the user and not counted; any other Throwable is logged
    // and counted in applyErrors. The loop continues either way.
    modifiedConfigurables.forEach {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { it.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, it)
      }
      catch (e: Throwable) {
        applyErrors++
        LOG.error(e)
      }
    }
    // Measured from the end of the check phase, so the two times do not overlap.
    val applyTime = System.currentTimeMillis() - start - checkTime
    val message = decryptString(-365685300 + -(-14698).toChar().code, -365685300 + -(-14234).toChar().code, salt) + checkTime +
                  decryptString(-365685300 + -(-14699).toChar().code, -365685300 + -(-13658).toChar().code, salt) + applyTime +
                  decryptString(-365685300 + -(-14692).toChar().code, 365685300 + (-26781).toChar().code, salt) + probablyChangedConfigurables.size +
                  decryptString(-365685300 + -(-14693).toChar().code, 365685300 + (-13192).toChar().code, salt) + modifiedConfigurables.size +
                  decryptString(-365685300 + -(-14694).toChar().code, 365685300 + (-27087).toChar().code, salt) + isModifiedErrors +
                  decryptString(-365685300 + -(-14695).toChar().code, -365685300 + -(-6658).toChar().code, salt) + applyErrors
    // Either phase being slow raises the log to a warning. Example: check 150 ms with apply 10 ms
    // warns; check 50 ms with apply 1200 ms warns; check 50 ms with apply 900 ms only traces.
    if (checkTime > 100L || applyTime > 1000L) {
      LOG.warn(decryptString(-365685300 + -(-14688).toChar().code, -365685300 + -(-10996).toChar().code, salt) + message)
    }
    else {
      LOG.trace(message)
    }
  }


  /**
   * Builds an HTML message: a heading naming the configurable when it is a Configurable, otherwise
   * a generic heading, then the exception's HTML. The dialog's project comes from prepareProject,
   * else from the session's first project session, else null.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val salt = 71743723459920L.toInt()
    val builder = HtmlBuilder()
    val project = if (configurable is Configurable) {
      builder.append((SplitBackendBundle.message(
        decryptString(-589683930 + -(-15445).toChar().code, -589683930 + -(-16064).toChar().code, salt), configurable.displayName)))
        .br()
      SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      builder.append(SplitBackendBundle.message(
        decryptString(-589683930 + -(-15443).toChar().code, -589683930 + -(-22943).toChar().code, salt))).br()
      null
    }
    builder.append(e.messageHtml)
    Messages.showMessageDialog(project ?: session.projectSessions.firstOrNull()?.project, builder.wrapWith(HtmlChunk.html()).toString(), e.title,
      Messages.getErrorIcon())
  }

  companion object {
    /**
     * Holds 30 slots. The second unpackStrings call starts at the slot returned by the first, so
     * both runs fill one table without overlap.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(30).also {
      val next = unpackStrings("", 8, 19, it, 0, ::mainMask)
      unpackStrings("", 11, 71, it, next, ::mainMask)
    }
    /**
     * A cache with the same size and indexing as encryptedStrings, filled lazily by decrypt.
     */
    private val decryptedStrings = arrayOfNulls<String>(30)

    /**
     * Is built on the first decryptSessionString call, not when the companion loads.
     */
    private val sessionEncryptedStrings: Array<String?> by lazy {
      arrayOfNulls<String>(2).also { unpackStrings("", 29, 9, it, 0, ::sessionMask) }
    }
    private val sessionDecryptedStrings = arrayOfNulls<String>(2)

    /**
     * A Boolean client property that createComponent sets on the root pane of dialogs hosting
     * configurable components.
     */
    val SETTINGS_HOST_WINDOW_KEY = Key.create<Boolean>(
      decryptString(1604558940 - (-5432).toChar().code, 1604427870 + (-847).toChar().code, 25261393133493L.toInt()))
    internal val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)

    /**
     * Splits [packed] into length-prefixed chunks (the first one is [firstLength] chars long),
     * unmasks every chunk with [key] and stores them into [target] starting at [start].
     * Returns the next free slot.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int, mask: (Int) -> Int): Int {
      // Trace: with firstLength 8, the first chunk is positions 0 to 7. The character at position
      // 8 gives the next chunk's length n, and that chunk is positions 9 to 8+n. The loop repeats
      // until the position passes the end.
      var slot = start
      var chunkLength = firstLength
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // The per-character mask repeats every 7 characters, because mask is indexed by j % 7.
          chars[j] = (chars[j].code xor (key xor mask(j % 7))).toChar()
          j++
        }
        while (j < chars.size)
        // Interning makes equal decoded strings share one instance.
        target[slot++] = String(chars).intern()
        position += chunkLength
        if (position >= packed.length) return slot
        chunkLength = packed[position].code
      }
    }

    /**
     * Is indexed only by j % 7, so index 6 always takes the else branch.
     */
    private fun mainMask(index: Int): Int = when (index) {
      0 -> 6; 1 -> 102; 2 -> 1; 3 -> 124; 4 -> 76; 5 -> 95
      else -> 62
    }

    private fun sessionMask(index: Int): Int = when (index) {
      0 -> 70; 1 -> 57; 2 -> 31; 3 -> 80; 4 -> 8; 5 -> 17
      else -> 13
    }

    /**
     * Uses the 30-slot table and the main shift; decryptSessionString below is the same with the
     * 2-slot table.
     */
    private fun decryptString(slotCode: Int, keyCode: Int, salt: Int): String =
      decrypt(slotCode, keyCode, salt, 0xffff8a3a.toInt(), encryptedStrings, decryptedStrings, ::mainShift)

    private fun decryptSessionString(slotCode: Int, keyCode: Int, salt: Int): String =
      decrypt(slotCode, keyCode, salt, 0xfffffcb5.toInt(), sessionEncryptedStrings, sessionDecryptedStrings, ::sessionShift)

    /**
     * Decodes the string in the slot selected by [slotCode] and [salt], caching the result in [decrypted].
     */
    private fun decrypt(slotCode: Int, keyCode: Int, salt: Int, slotMask: Int,
                        encrypted: Array<String?>, decrypted: Array<String?>, shift: (Int) -> Int): String {
      // Only the low 16 bits are kept. The result must fall inside the table, 30 or 2 slots, or
      // the array access throws.
      val slot = (slotCode xor salt xor slotMask) and 0xffff
      // A slot is decoded only once and later calls return the cached string.
      decrypted[slot]?.let { return it }
      val chars = encrypted[slot]!!.toCharArray()
      // The offset comes from the low byte of the stored first character, so shift only ever sees
      // 0 to 255.
      val offset = shift(chars[0].code and 0xff)
      val mixed = keyCode xor salt
      // Each key takes one byte of keyCode xor salt minus the offset, wrapped into 0 to 255.
      // Example: byte 10 with offset 30 gives -20, then 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys. After each character its key is rotated
      // right by 3 within 8 bits and mixed with the decoded code. Example: key 1 becomes 0 or 32,
      // which is 32, before the XOR.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Decoding is deterministic, so two threads that race on an empty slot store the same text.
      return String(chars).intern().also { decrypted[slot] = it }
    }

    /**
     * A lookup over byte values, where every value not listed, here only 255, takes the else
     * branch.
     */
    private fun mainShift(value: Int): Int = when (value) {
      0 -> 120; 1 -> 127; 2 -> 5; 3 -> 108; 4 -> 12; 5 -> 109; 6 -> 178; 7 -> 31
      8 -> 107; 9 -> 173; 10 -> 192; 11 -> 252; 12 -> 186; 13 -> 188; 14 -> 179; 15 -> 206
      16 -> 157; 17 -> 20; 18 -> 226; 19 -> 193; 20 -> 132; 21 -> 197; 22 -> 26; 23 -> 76
      24 -> 59; 25 -> 100; 26 -> 9; 27 -> 145; 28 -> 238; 29 -> 105; 30 -> 52; 31 -> 64
      32 -> 19; 33 -> 47; 34 -> 183; 35 -> 74; 36 -> 95; 37 -> 67; 38 -> 53; 39 -> 213
      40 -> 180; 41 -> 229; 42 -> 44; 43 -> 23; 44 -> 171; 45 -> 159; 46 -> 177; 47 -> 8
      48 -> 181; 49 -> 29; 50 -> 14; 51 -> 99; 52 -> 2; 53 -> 73; 54 -> 27; 55 -> 189
      56 -> 85; 57 -> 147; 58 -> 30; 59 -> 239; 60 -> 191; 61 -> 114; 62 -> 203; 63 -> 46
      64 -> 61; 65 -> 88; 66 -> 22; 67 -> 129; 68 -> 162; 69 -> 96; 70 -> 212; 71 -> 37
      72 -> 80; 73 -> 223; 74 -> 187; 75 -> 196; 76 -> 11; 77 -> 231; 78 -> 154; 79 -> 161
      80 -> 82; 81 -> 117; 82 -> 63; 83 -> 75; 84 -> 15; 85 -> 165; 86 -> 3; 87 -> 81
      88 -> 228; 89 -> 221; 90 -> 143; 91 -> 138; 92 -> 21; 93 -> 224; 94 -> 201; 95 -> 164
      96 -> 134; 97 -> 0; 98 -> 194; 99 -> 35; 100 -> 7; 101 -> 204; 102 -> 83; 103 -> 242
      104 -> 248; 105 -> 255; 106 -> 137; 107 -> 148; 108 -> 50; 109 -> 93; 110 -> 135; 111 -> 17
      112 -> 65; 113 -> 184; 114 -> 214; 115 -> 152; 116 -> 101; 117 -> 158; 118 -> 160; 119 -> 123
      120 -> 139; 121 -> 232; 122 -> 112; 123 -> 202; 124 -> 1; 125 -> 116; 126 -> 210; 127 -> 234
      128 -> 241; 129 -> 56; 130 -> 57; 131 -> 251; 132 -> 55; 133 -> 195; 134 -> 124; 135 -> 153
      136 -> 144; 137 -> 176; 138 -> 240; 139 -> 42; 140 -> 133; 141 -> 13; 142 -> 246; 143 -> 216
      144 -> 131; 145 -> 151; 146 -> 190; 147 -> 168; 148 -> 51; 149 -> 24; 150 -> 113; 151 -> 220
      152 -> 142; 153 -> 49; 154 -> 118; 155 -> 225; 156 -> 185; 157 -> 58; 158 -> 233; 159 -> 70
      160 -> 84; 161 -> 78; 162 -> 217; 163 -> 106; 164 -> 72; 165 -> 243; 166 -> 91; 167 -> 182
      168 -> 103; 169 -> 110; 170 -> 250; 171 -> 211; 172 -> 94; 173 -> 200; 174 -> 170; 175 -> 230
      176 -> 169; 177 -> 227; 178 -> 48; 179 -> 111; 180 -> 89; 181 -> 6; 182 -> 25; 183 -> 175
      184 -> 18; 185 -> 128; 186 -> 198; 187 -> 218; 188 -> 62; 189 -> 54; 190 -> 254; 191 -> 199
      192 -> 235; 193 -> 43; 194 -> 16; 195 -> 130; 196 -> 163; 197 -> 126; 198 -> 104; 199 -> 115
      200 -> 209; 201 -> 215; 202 -> 244; 203 -> 36; 204 -> 92; 205 -> 77; 206 -> 32; 207 -> 245
      208 -> 205; 209 -> 140; 210 -> 156; 211 -> 249; 212 -> 121; 213 -> 68; 214 -> 122; 215 -> 40
      216 -> 208; 217 -> 10; 218 -> 136; 219 -> 60; 220 -> 86; 221 -> 237; 222 -> 207; 223 -> 174
      224 -> 66; 225 -> 102; 226 -> 33; 227 -> 41; 228 -> 34; 229 -> 69; 230 -> 222; 231 -> 98
      232 -> 236; 233 -> 166; 234 -> 125; 235 -> 155; 236 -> 150; 237 -> 172; 238 -> 39; 239 -> 90
      240 -> 97; 241 -> 219; 242 -> 38; 243 -> 87; 244 -> 149; 245 -> 247; 246 -> 79; 247 -> 45
      248 -> 4; 249 -> 119; 250 -> 28; 251 -> 71; 252 -> 146; 253 -> 253; 254 -> 167
      else -> 141
    }

    /**
     * The same kind of byte lookup as mainShift, used only for the two-slot session table.
     */
    private fun sessionShift(value: Int): Int = when (value) {
      0 -> 135; 1 -> 221; 2 -> 200; 3 -> 192; 4 -> 198; 5 -> 30; 6 -> 9; 7 -> 178
      8 -> 4; 9 -> 50; 10 -> 168; 11 -> 39; 12 -> 38; 13 -> 109; 14 -> 101; 15 -> 163
      16 -> 24; 17 -> 60; 18 -> 13; 19 -> 48; 20 -> 92; 21 -> 141; 22 -> 40; 23 -> 142
      24 -> 214; 25 -> 194; 26 -> 196; 27 -> 17; 28 -> 16; 29 -> 241; 30 -> 111; 31 -> 51
      32 -> 148; 33 -> 86; 34 -> 84; 35 -> 235; 36 -> 3; 37 -> 176; 38 -> 199; 39 -> 197
      40 -> 77; 41 -> 250; 42 -> 205; 43 -> 209; 44 -> 170; 45 -> 248; 46 -> 164; 47 -> 0
      48 -> 64; 49 -> 35; 50 -> 184; 51 -> 204; 52 -> 83; 53 -> 7; 54 -> 227; 55 -> 93
      56 -> 87; 57 -> 254; 58 -> 186; 59 -> 119; 60 -> 237; 61 -> 131; 62 -> 224; 63 -> 15
      64 -> 32; 65 -> 89; 66 -> 106; 67 -> 78; 68 -> 91; 69 -> 144; 70 -> 57; 71 -> 31
      72 -> 36; 73 -> 37; 74 -> 122; 75 -> 8; 76 -> 167; 77 -> 96; 78 -> 112; 79 -> 189
      80 -> 146; 81 -> 124; 82 -> 26; 83 -> 136; 84 -> 105; 85 -> 223; 86 -> 133; 87 -> 42
      88 -> 195; 89 -> 211; 90 -> 85; 91 -> 110; 92 -> 90; 93 -> 253; 94 -> 22; 95 -> 104
      96 -> 158; 97 -> 115; 98 -> 59; 99 -> 231; 100 -> 69; 101 -> 138; 102 -> 149; 103 -> 74
      104 -> 20; 105 -> 29; 106 -> 201; 107 -> 212; 108 -> 151; 109 -> 75; 110 -> 70; 111 -> 79
      112 -> 53; 113 -> 229; 114 -> 65; 115 -> 5; 116 -> 172; 117 -> 230; 118 -> 147; 119 -> 62
      120 -> 208; 121 -> 180; 122 -> 95; 123 -> 157; 124 -> 255; 125 -> 137; 126 -> 47; 127 -> 14
      128 -> 120; 129 -> 225; 130 -> 215; 131 -> 28; 132 -> 99; 133 -> 216; 134 -> 67; 135 -> 173
      136 -> 207; 137 -> 25; 138 -> 220; 139 -> 191; 140 -> 169; 141 -> 188; 142 -> 233; 143 -> 219
      144 -> 140; 145 -> 43; 146 -> 143; 147 -> 49; 148 -> 123; 149 -> 63; 150 -> 153; 151 -> 145
      152 -> 54; 153 -> 193; 154 -> 165; 155 -> 246; 156 -> 243; 157 -> 251; 158 -> 242; 159 -> 6
      160 -> 68; 161 -> 11; 162 -> 134; 163 -> 249; 164 -> 238; 165 -> 217; 166 -> 213; 167 -> 103
      168 -> 116; 169 -> 218; 170 -> 121; 171 -> 55; 172 -> 27; 173 -> 94; 174 -> 82; 175 -> 174
      176 -> 222; 177 -> 33; 178 -> 239; 179 -> 160; 180 -> 179; 181 -> 34; 182 -> 18; 183 -> 128
      184 -> 182; 185 -> 1; 186 -> 108; 187 -> 80; 188 -> 177; 189 -> 61; 190 -> 118; 191 -> 203
      192 -> 150; 193 -> 139; 194 -> 23; 195 -> 129; 196 -> 175; 197 -> 58; 198 -> 46; 199 -> 130
      200 -> 156; 201 -> 236; 202 -> 44; 203 -> 113; 204 -> 171; 205 -> 226; 206 -> 228; 207 -> 21
      208 -> 245; 209 -> 232; 210 -> 252; 211 -> 19; 212 -> 76; 213 -> 71; 214 -> 162; 215 -> 45
      216 -> 52; 217 -> 154; 218 -> 2; 219 -> 187; 220 -> 12; 221 -> 161; 222 -> 152; 223 -> 98
      224 -> 100; 225 -> 41; 226 -> 190; 227 -> 185; 228 -> 234; 229 -> 125; 230 -> 202; 231 -> 66
      232 -> 81; 233 -> 247; 234 -> 126; 235 -> 132; 236 -> 210; 237 -> 72; 238 -> 73; 239 -> 159
      240 -> 181; 241 -> 155; 242 -> 10; 243 -> 102; 244 -> 56; 245 -> 97; 246 -> 107; 247 -> 206
      248 -> 166; 249 -> 183; 250 -> 240; 251 -> 117; 252 -> 114; 253 -> 244; 254 -> 127
      else -> 88
    }
  }
}
