/*
 * Shows a settings page whose content comes from a remote session as a local Swing configurable.
 * createComponent returns a loading panel and registers a ConfigurableModel, keyed by the info id,
 * in the settings session. Later, requestContent and requestTopComponent publish component models;
 * the first reply to each becomes a Swing view placed in the loading panel or the top panel.
 * isModified, apply and reset go back through the model's signals, and every remote isModified
 * change asks the editor to refresh. All subscriptions share one nested lifetime, which
 * disposeUIResources ends; the request methods need createComponent to have run first.
 */
package com.jetbrains.thinclient.options

import com.intellij.ide.IdeBundle
import com.intellij.ide.O.E
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ex.HierarchicalConfigurable
import com.intellij.openapi.options.ex.Weighted
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.options.newEditor.ConfigurableProjectProvider
import com.intellij.openapi.options.newEditor.ExternalUpdateRequest
import com.intellij.openapi.options.newEditor.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.ComponentUtil
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableChild
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableInfo
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.put
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.protocol.IPermittedModalities
import org.jetbrains.annotations.Contract
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ActionListener
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.event.AncestorEvent

/**
 * Wraps one ConfigurableInfo: display name, weight, project level, class-name checks and the
 * default id and parent id all come from it. Only the id and parent id can be replaced locally,
 * and then only when no marker is current.
 */
open class ThinClientRemoteConfigurable(
  private val settingsSession: RemoteSettingsSession,
  private val session: ClientAppSession,
  private val configurableInfo: ConfigurableInfo,
) :
  HierarchicalConfigurable,
  Weighted,
  Configurable.TopComponentProvider,
  Configurable.VariableProjectAppLevel,
  ConfigurableProjectProvider,
  ConfigurableMarkerProvider,
  Configurable.NoScroll,
  Configurable.NoMargin,
  Configurable.ClassCastChecker,
  SearchableConfigurable,
  RemoteConfigurableMarker {
  /**
   * Nested in the session manager's lifetime, so it also ends when that lifetime ends. Ending it
   * drops every advise below, the loading panel's disposable and the model entry put into
   * configurablesModels.
   */
  private val mySwingComponentLifetimeDefinition = ThinClientRemoteSettingsManager.getInstance(session).defineNestedLifetime()
  private val mySwingComponentLifetime: Lifetime
    get() = mySwingComponentLifetimeDefinition.lifetime

  /**
   * Null until createComponent runs; while null, isModified returns false and apply and reset do
   * nothing.
   */
  private var myConfigurableModel: ConfigurableModel? = null


  private var myLoadingPanel: JBLoadingPanel? = null
  /**
   * The view currently added to the loading panel. setLoadedContent sets it; removeLoadedContent
   * and disposeContentComponentIfPossible clear it.
   */
  internal var myLoadingPanelContent: JComponent? = null

  /**
   * While true and no marker is current, disposeContentComponentIfPossible keeps the loaded
   * content.
   */
  internal var isLoadingPanelVisible = false

  internal var myTopComponent: JComponent? = null

  /**
   * Created on first use, and only for configurables whose info says they provide a top component;
   * getCenterComponent throws when it is null.
   */
  private val myTopComponentPanel by lazy {
    if (isAvailable()) JPanel(BorderLayout()) else null
  }
  /**
   * Kept up to date by the ancestor listener added in createComponent;
   * disposeTopComponentIfPossible keeps a shown top component.
   */
  private var isTopComponentPanelVisible = false

  /**
   * The local controller comes from getCenterComponent and the remote model from the top component
   * reply, in either order. Whichever arrives second performs the link in
   * tryToLinkRemoteTopComponentController.
   */
  private var localTopComponentController: Configurable.TopComponentController? = null
  private var remoteTopComponentControllerModel: TopComponentControllerModel? = null
  /**
   * Stops the remote controller's properties from being advised twice. It is reset on lifetime end
   * and when the top component is dropped, so a new remote model can be linked again.
   */
  private var isRemoteTopComponentControllerLinked = false

  private var overriddenId: String? = null
  private var overriddenParentId: String? = null

  /**
   * Components put here by the request handlers are never dropped by the dispose*IfPossible
   * methods while they stay in the cache.
   */
  internal val directTransferComponentsCache = ThinClientRemoteSettingsManager.getInstance(session).getDirectTransferComponentsCache(project)

  fun overrideId(newId: String){
    overriddenId = newId
  }

  fun overrideParentId(newParentId: String){
    overriddenParentId = newParentId
  }

  init {
    // On termination, the views this instance produced are taken out of the shared cache so they
    // don't outlive it. Loaded content is removed only when no marker is current; the top
    // component is always removed.
    mySwingComponentLifetime.onTermination {
      val marker = ThinClientRemoteSettingsManager.currentMarker()
      LOG.trace(decryptString(-1715968440 - -19330, -1715968440 - -28551, 89423798111489L.toInt()) + id)
      if (marker == null) {
        myLoadingPanelContent?.let { directTransferComponentsCache.remove(it) }
      }
      myTopComponent?.let { directTransferComponentsCache.remove(it) }
      isRemoteTopComponentControllerLinked = false
    }
  }


  /**
   * With a marker current, the override is ignored and the info id is returned.
   */
  override fun getId(): String {
    val marker = ThinClientRemoteSettingsManager.currentMarker()
    if(marker != null) return configurableInfo.id
    val currentOverriddenId = overriddenId
    return currentOverriddenId ?: configurableInfo.id
  }

  override fun createComponent(): JComponent? {
    // Called first so protocol replies, such as the content requested later, can be processed
    // under the current modality.
    IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()

    val marker = ThinClientRemoteSettingsManager.currentMarker()

    // The panel's disposable is nested in the Swing lifetime, so the panel is disposed when
    // disposeUIResources terminates it.
    val loadingPanel = JBLoadingPanel(BorderLayout(), mySwingComponentLifetime.createNestedDisposable())
    loadingPanel.name = decryptString(1653185910 - (-3713).toChar().code, 1653185910 - (-2954).toChar().code, 18577386673974L.toInt())
    myLoadingPanel = loadingPanel
    // The spinner runs until setLoadedContent stops it.
    loadingPanel.startLoading()

    loadingPanel.addAncestorListener(ThinClientRemoteConfigurableCreateComponentClosure(this))

    // Tracks whether the top panel is in a shown hierarchy; the flag is read by
    // disposeTopComponentIfPossible.
    if (marker != null || isAvailable()) myTopComponentPanel?.addAncestorListener(object : AncestorListenerAdapter() {
      override fun ancestorAdded(event: AncestorEvent) {
        isTopComponentPanelVisible = true
      }

      override fun ancestorRemoved(event: AncestorEvent) {
        isTopComponentPanelVisible = false
      }
    })

    // Keyed by the info id, not an overridden id. Each remote change of isModified publishes
    // ExternalUpdateRequest for this configurable, so the editor asks isModified again.
    val configurableModel = ConfigurableModel(configurableInfo.id).apply {
      isModified.advise(mySwingComponentLifetime) {
        ApplicationManager.getApplication().messageBus.syncPublisher(ExternalUpdateRequest.TOPIC).requestUpdate(this@ThinClientRemoteConfigurable)
      }
    }
    myConfigurableModel = configurableModel

    // Stored with the lifetime, so the entry leaves the map once the lifetime ends.
    settingsSession.configurablesModels.put(mySwingComponentLifetime, configurableInfo.id, configurableModel)

    if (marker != null) E.O(IntArray(2))
    return loadingPanel
  }

  /**
   * Requires createComponent to have run and no current marker, otherwise it throws. Returns early
   * when a content model is already set, so repeated calls make one request until
   * disposeContentComponentIfPossible clears it.
   */
  internal fun requestContent() {
    val marker = ThinClientRemoteSettingsManager.currentMarker()

    val configurableModel = myConfigurableModel
    if (configurableModel == null || marker != null) throw IllegalStateException()
    if (configurableModel.contentComponent.value != null) return
    val contentModel = ConfigurableComponent()
    // Only the first content value is handled. A remote control becomes its view, an empty content
    // becomes createDefaultContent, and any other type throws with its class in the message.
    contentModel.content.adviseOnce(mySwingComponentLifetime) {
      val currentMarker = ThinClientRemoteSettingsManager.currentMarker()

      val newContent = when (it) {
        is BeControlConfigurableComponentContent -> it.beControl.getView(mySwingComponentLifetime)
        is EmptyConfigurableComponentContent -> createDefaultContent()
        else -> throw IllegalStateException(decryptString(-1304408640 - -27594, 1304408640 - (-27013).toChar().code, 117487525987676L.toInt()) + it.javaClass)
      }

      LOG.trace(decryptString(-1304408640 - -27595, -1304408640 - -15033, 117487525987676L.toInt()) + id)

      // The new view goes to the front of the shared cache, with a closure over this instance,
      // before it is shown.
      directTransferComponentsCache.putAsFirst(newContent, ThinClientRemoteConfigurableRequestContentClosure1x1(this))

      if (currentMarker != null) throw IllegalStateException()
      // Throws if the loading panel is missing, which only happens when createComponent never ran.
      val loadingPanel = myLoadingPanel ?: throw IllegalStateException()
      setLoadedContent(loadingPanel, newContent)
    }
    // The handler is attached before the model is set on configurableModel.
    configurableModel.contentComponent.set(contentModel)
  }

  /**
   * Same preconditions and early return as requestContent, but for the top component model.
   */
  internal fun requestTopComponent() {
    val marker = ThinClientRemoteSettingsManager.currentMarker()

    val configurableModel = myConfigurableModel
    if (configurableModel == null || marker != null) throw IllegalStateException()
    if (configurableModel.topComponentModel.value != null) return
    val topComponentModel = TopComponentModel()
    // The first remote top component becomes a view, is cached first and is added to the top
    // panel. When a marker is current or no top panel exists, error throws instead.
    topComponentModel.topComponent.adviseOnce(mySwingComponentLifetime) { remoteTopComponent ->
      val currentMarker = ThinClientRemoteSettingsManager.currentMarker()
      val newTopComponent = remoteTopComponent.getView(mySwingComponentLifetime)
      myTopComponent = newTopComponent
      LOG.trace(decryptString(1158265590 - 7970, 1158265590 + 15482, 82146702763781L.toInt()) + id)

      directTransferComponentsCache.putAsFirst(newTopComponent, ThinClientRemoteConfigurableRequestTopComponentClosure1x1(this))

      val topComponentPanel = if (currentMarker == null) myTopComponentPanel else null
      if (currentMarker == null && topComponentPanel != null) {
        topComponentPanel.add(newTopComponent, decryptString(1158265590 - 7982, -1158265590 - 7033, 82146702763781L.toInt()))
        topComponentPanel.revalidate()
      }
      else error(decryptString(1158265590 - 7967, 1158265590 - 7268, 82146702763781L.toInt()))
    }
    // The controller model may arrive before or after getCenterComponent; linking waits until both
    // are present.
    topComponentModel.topComponentControllerModel.adviseOnce(mySwingComponentLifetime) {
      remoteTopComponentControllerModel = it
      tryToLinkRemoteTopComponentController()
    }
    configurableModel.topComponentModel.set(topComponentModel)
  }
  
  /**
   * Stops the spinner before adding the view, so the content replaces the loading indicator.
   * Revalidate lays the new view out.
   */
  private fun setLoadedContent(loadingPanel: JBLoadingPanel, newContent: JComponent) {
    loadingPanel.stopLoading()
    myLoadingPanelContent = newContent
    loadingPanel.add(newContent, decryptString(-1758041910 + -(-24996).toChar().code, 1758041910 + (-9151).toChar().code, 27344298702508L.toInt()))
    newContent.revalidate()
  }

  /**
   * Takes the view out of the panel's content area only when no marker is current. The field is
   * always cleared and the spinner restarted, so the panel shows loading again until new content
   * arrives.
   */
  private fun removeLoadedContent(loadingPanel: JBLoadingPanel) {
    val marker = ThinClientRemoteSettingsManager.currentMarker()

    val loadedContent = myLoadingPanelContent
    if(marker == null && loadedContent != null) {
      myLoadingPanel?.contentPanel?.remove(loadedContent)
    }
    myLoadingPanelContent = null
    loadingPanel.startLoading()
  }

  /**
   * Builds the local page for an empty remote content. With no children (null or empty list) it
   * returns a centred label in an 800 by 600 scaled panel. Otherwise it returns a heading plus one
   * link per ConfigurableChild, stacked vertically.
   */
  private fun createDefaultContent(): JComponent {
    val marker = ThinClientRemoteSettingsManager.currentMarker()
    
    val panel = BorderLayoutPanel().apply {
      border = JBUI.Borders.empty(11, 16, 16, 16)
    }
    val children = configurableInfo.children
    if (children == null || children.isEmpty()) {
      val message1 = IdeBundle.message(decryptString(930990210 + (-15872).toChar().code, -930990210 + -(-8797).toChar().code, 59142630716993L.toInt()))
      val component = JLabel(message1, SwingConstants.CENTER)
      panel.add(decryptString(930990210 + (-15862).toChar().code, -930990210 + -(-343).toChar().code, 59142630716993L.toInt()), component)
      panel.preferredSize = JBUI.size(800, 600)
      return panel
    }
    else {
      // Falls back to the display name when the info has no description.
      val labelText = configurableInfo.description ?: configurableInfo.displayName
      panel.addToTop(JLabel(labelText))
      val component = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        // A 10 pixel gap separates the heading from the first link.
        add(Box.createVerticalStrut(10))
      }
      panel.add(component, decryptString(930990210 + (-15862).toChar().code, -930990210 + -(-343).toChar().code, 59142630716993L.toInt()))
      for (item in children) {
        // Items that are not ConfigurableChild are skipped without a link.
        val child = item as? ConfigurableChild ?: continue
        val action = ActionListener {
          val currentMarker = ThinClientRemoteSettingsManager.currentMarker()
          // The lookup runs on every click, so a configurable registered after the page was built
          // is still found.
          val configurable = ThinClientRemoteSettingsConfigurationGroupsHelper.getInstance(session).getConfigurableFromId(project, child.id)
          if (currentMarker != null) return@ActionListener
          // A missing configurable is logged with the child's id and the click does nothing.
          if (configurable == null) {
            LOG.warn(decryptString(829542030 - (-28622).toChar().code, 829542030 - (-23295).toChar().code, 16283050508928L.toInt()) + child.id +
                     decryptString(829542030 - (-28623).toChar().code, -829542030 - -22172, 16283050508928L.toInt()))
            return@ActionListener
          }
          // When the panel is not inside a SettingsEditor, getParentOfType yields null and nothing
          // is selected.
          ComponentUtil.getParentOfType(SettingsEditor::class.java, panel as Component)?.select(configurable)
        }
        component.add(ActionLink(child.displayName, action).apply {
          border = JBUI.Borders.empty(1, 17, 3, 1)
        })
        if(marker != null) break
      }
      ScrollPaneFactory.createScrollPane(panel, true).apply {
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
      }
      return panel
    }
  }

  override fun isModified(): Boolean {
    // Fires the remote check first, then returns the last known flag. If the check changes the
    // flag later, the isModified subscription requests another editor update.
    myConfigurableModel?.checkIsModified?.fire()
    return myConfigurableModel?.isModified?.value ?: false
  }

  override fun apply() {
    // Does nothing before createComponent, because the model is still null.
    myConfigurableModel?.apply?.fire(Unit)
  }

  override fun reset() {
    val marker = ThinClientRemoteSettingsManager.currentMarker()
    // Fires reset only when no marker is current and the content reply has a value. A page whose
    // content was never loaded, or was disposed, is not reset.
    myConfigurableModel
      ?.takeIf { marker == null && it.contentComponent.value?.content?.valueOrNull != null }
      ?.reset?.fire(Unit)
  }

  override fun disposeUIResources() {
    // Runs the termination handler in init and ends every subscription made on this lifetime.
    mySwingComponentLifetimeDefinition.terminate()
  }

  @NlsContexts.ConfigurableName
  @Contract(pure = true)
  override fun getDisplayName(): String {
    return configurableInfo.displayName
  }

  override fun getParentId(): String? {
    val marker = ThinClientRemoteSettingsManager.currentMarker()
    if(marker != null) return configurableInfo.parentId
    val currentOverriddenParentId = overriddenParentId
    // An overridden parent id wins over the info's parent id only when no marker is current.
    return currentOverriddenParentId ?: configurableInfo.parentId
  }

  override fun addChild(configurable: Configurable?): HierarchicalConfigurable {
    // A null child leaves this configurable unchanged; otherwise both are combined in a composite
    // wrapper.
    return if (configurable != null) ThinClientCompositeConfigurableWrapper(this, configurable) else this
  }

  override fun isAvailable(): Boolean {
    // Also decides whether the top panel exists, because the lazy panel checks this value.
    return configurableInfo.isTopComponentProvider
  }

  /**
   * Records the controller and tries to link it, then returns the top panel. It throws for
   * configurables that provide no top component.
   */
  override fun getCenterComponent(controller: Configurable.TopComponentController): Component {
    localTopComponentController = controller
    tryToLinkRemoteTopComponentController()
    return myTopComponentPanel ?: throw IllegalStateException()
  }

  /**
   * Links only once, and only when no marker is current and both controllers are known. After
   * linking, the remote top-left component, progress and project flags are forwarded to the local
   * controller for the rest of the lifetime.
   */
  private fun tryToLinkRemoteTopComponentController() {
    val marker = ThinClientRemoteSettingsManager.currentMarker()

    if (marker != null) return
    val localController = localTopComponentController ?: return
    val remoteController = remoteTopComponentControllerModel ?: return
    if (isRemoteTopComponentControllerLinked) return
    isRemoteTopComponentControllerLinked = true
    remoteController.topLeftComponent.advise(mySwingComponentLifetime) {
      val currentMarker = ThinClientRemoteSettingsManager.currentMarker()
      // A null remote component, or a current marker, clears the left component.
      localController.setLeftComponent(if (currentMarker == null) it?.getView(mySwingComponentLifetime) else null)
    }
    remoteController.showProgress.advise(mySwingComponentLifetime) { localController.showProgress(it) }
    remoteController.showProject.advise(mySwingComponentLifetime) { localController.showProject(it) }
  }

  /**
   * Drops loaded content that is neither in the shared cache nor, with no marker current, visible.
   * Setting contentComponent to null lets a later requestContent pass its early return and request
   * fresh content.
   */
  internal fun disposeContentComponentIfPossible() {
    val marker = ThinClientRemoteSettingsManager.currentMarker()

    val currentContent = myLoadingPanelContent ?: return
    if(directTransferComponentsCache.contains(currentContent)) return
    if(marker == null && isLoadingPanelVisible) return
    LOG.trace(decryptString(2010089520 - 6336, -2010089520 - -(-32222).toChar().code, 22060962108344L.toInt()) + id)
    // The view is taken out of the panel only when no marker is current; otherwise just the
    // references are cleared.
    if (marker == null) {
      myLoadingPanel?.let {
        removeLoadedContent(it)
      }
    }
    myLoadingPanelContent = null
    myConfigurableModel?.contentComponent?.set(null)
  }

  /**
   * Drops the top component under the same rules. Clearing the model and the link flag makes the
   * next requestTopComponent and controller model start a new link.
   */
  internal fun disposeTopComponentIfPossible() {
    val marker = ThinClientRemoteSettingsManager.currentMarker()

    val currentTopComponent = myTopComponent ?: return
    if(directTransferComponentsCache.contains(currentTopComponent)) return
    if(marker == null && isTopComponentPanelVisible) return
    LOG.trace(decryptString(143521650 - (-24468).toChar().code, 143521650 - (-25393).toChar().code, 52231240772559L.toInt()) + id)
    if (marker == null) {
      myTopComponentPanel?.remove(currentTopComponent)
    }
    myTopComponent = null
    myConfigurableModel?.topComponentModel?.set(null)
    isRemoteTopComponentControllerLinked = false
  }

  override fun getWeight(): Int {
    return configurableInfo.weight
  }

  override fun isProjectLevel(): Boolean {
    // Any non-null project id makes this project level.
    return configurableInfo.projectId != null
  }

  override fun getProject(): Project? {
    val marker = ThinClientRemoteSettingsManager.currentMarker()
    if(marker != null) return null
    // The project is resolved from the info's project id, and only when no marker is current.
    return configurableInfo.projectId?.toProject()
  }

  /**
   * Empty until someone sets it; nothing in this class writes it.
   */
  override var markerText: String? = null

  override fun <T : Any> tryToCast(type: Class<T>): Boolean {
    // Compares class names exactly, so it is true only for the remote configurable's own class
    // name and not for its supertypes or interfaces.
    return configurableInfo.className == type.name
  }

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table; each chunk is XOR-masked with a per-part key.
    init {
      // Holds 27 entries, filled in the order the chunks are read.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk has a fixed length; each later length is read from the character that
      // follows the chunk before it.
      var chunkLength = 15
      var offset = -1
      var key = 57
      var secondPart = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by position; it is combined with the current
          // part's key before each character is XORed.
          val mask = when (index % 7) {
            0 -> 64
            1 -> 67
            2 -> 103
            3 -> 119
            4 -> 95
            5 -> 51
            else -> 45
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // count grows by one per chunk, so chunk n lands in slot n.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // Example: with offset 0 and length 15, offset becomes 15, the next length is read at 15,
        // and the loop's increment starts the next chunk at 16.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // After the first part ends, the loop switches once to the second part with its own key
        // and first length of 8, then stops when that part ends.
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 8
        offset = -1
        key = 39
        secondPart = true
      }
      encryptedStrings = strings
      // Decoded text is filled in on demand by decryptString.
      decryptedStrings = arrayOfNulls(27)
    }

    internal val LOG = logger<ThinClientRemoteConfigurable>()

    // Decodes a table entry on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR a fixed constant; callers pass sums that
      // produce a slot within the 27 entries.
      val slot = (index xor key xor 0x3cc4) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first character selects a shift from this fixed table; any
        // value past 254 takes the default.
        val shift = when (chars[0].code and 0xff) {
          0 -> 83
          1 -> 177
          2 -> 96
          3 -> 8
          4 -> 141
          5 -> 57
          6 -> 248
          7 -> 85
          8 -> 224
          9 -> 254
          10 -> 132
          11 -> 35
          12 -> 11
          13 -> 218
          14 -> 76
          15 -> 21
          16 -> 169
          17 -> 12
          18 -> 186
          19 -> 130
          20 -> 137
          21 -> 246
          22 -> 38
          23 -> 219
          24 -> 9
          25 -> 117
          26 -> 5
          27 -> 199
          28 -> 193
          29 -> 30
          30 -> 148
          31 -> 51
          32 -> 59
          33 -> 41
          34 -> 80
          35 -> 90
          36 -> 239
          37 -> 44
          38 -> 216
          39 -> 37
          40 -> 217
          41 -> 228
          42 -> 58
          43 -> 142
          44 -> 68
          45 -> 209
          46 -> 100
          47 -> 92
          48 -> 56
          49 -> 156
          50 -> 15
          51 -> 178
          52 -> 93
          53 -> 122
          54 -> 240
          55 -> 61
          56 -> 192
          57 -> 26
          58 -> 50
          59 -> 203
          60 -> 242
          61 -> 34
          62 -> 234
          63 -> 158
          64 -> 72
          65 -> 36
          66 -> 6
          67 -> 113
          68 -> 119
          69 -> 45
          70 -> 140
          71 -> 233
          72 -> 106
          73 -> 232
          74 -> 214
          75 -> 180
          76 -> 111
          77 -> 43
          78 -> 60
          79 -> 120
          80 -> 208
          81 -> 54
          82 -> 194
          83 -> 204
          84 -> 48
          85 -> 22
          86 -> 213
          87 -> 153
          88 -> 195
          89 -> 73
          90 -> 220
          91 -> 144
          92 -> 4
          93 -> 124
          94 -> 79
          95 -> 165
          96 -> 166
          97 -> 139
          98 -> 95
          99 -> 77
          100 -> 49
          101 -> 150
          102 -> 101
          103 -> 71
          104 -> 103
          105 -> 244
          106 -> 88
          107 -> 221
          108 -> 173
          109 -> 64
          110 -> 46
          111 -> 155
          112 -> 211
          113 -> 125
          114 -> 107
          115 -> 91
          116 -> 152
          117 -> 198
          118 -> 118
          119 -> 212
          120 -> 105
          121 -> 63
          122 -> 190
          123 -> 66
          124 -> 176
          125 -> 243
          126 -> 229
          127 -> 231
          128 -> 160
          129 -> 134
          130 -> 154
          131 -> 162
          132 -> 121
          133 -> 2
          134 -> 102
          135 -> 205
          136 -> 115
          137 -> 146
          138 -> 227
          139 -> 170
          140 -> 164
          141 -> 196
          142 -> 3
          143 -> 110
          144 -> 39
          145 -> 163
          146 -> 89
          147 -> 250
          148 -> 252
          149 -> 159
          150 -> 109
          151 -> 182
          152 -> 126
          153 -> 116
          154 -> 223
          155 -> 10
          156 -> 184
          157 -> 181
          158 -> 207
          159 -> 255
          160 -> 123
          161 -> 251
          162 -> 201
          163 -> 19
          164 -> 84
          165 -> 136
          166 -> 17
          167 -> 167
          168 -> 31
          169 -> 16
          170 -> 14
          171 -> 135
          172 -> 253
          173 -> 247
          174 -> 145
          175 -> 25
          176 -> 13
          177 -> 29
          178 -> 237
          179 -> 27
          180 -> 185
          181 -> 70
          182 -> 171
          183 -> 104
          184 -> 40
          185 -> 32
          186 -> 226
          187 -> 143
          188 -> 55
          189 -> 174
          190 -> 87
          191 -> 7
          192 -> 78
          193 -> 235
          194 -> 131
          195 -> 187
          196 -> 222
          197 -> 0
          198 -> 168
          199 -> 238
          200 -> 129
          201 -> 133
          202 -> 202
          203 -> 241
          204 -> 210
          205 -> 112
          206 -> 24
          207 -> 86
          208 -> 206
          209 -> 69
          210 -> 138
          211 -> 114
          212 -> 98
          213 -> 53
          214 -> 236
          215 -> 179
          216 -> 65
          217 -> 245
          218 -> 67
          219 -> 81
          220 -> 128
          221 -> 197
          222 -> 82
          223 -> 28
          224 -> 23
          225 -> 47
          226 -> 215
          227 -> 175
          228 -> 225
          229 -> 183
          230 -> 18
          231 -> 20
          232 -> 161
          233 -> 42
          234 -> 108
          235 -> 94
          236 -> 97
          237 -> 1
          238 -> 230
          239 -> 33
          240 -> 52
          241 -> 151
          242 -> 249
          243 -> 127
          244 -> 200
          245 -> 157
          246 -> 149
          247 -> 75
          248 -> 189
          249 -> 99
          250 -> 62
          251 -> 188
          252 -> 191
          253 -> 172
          254 -> 74
          else -> 147
        }
        val mixed = seed xor key
        // The starting keys are the low and high bytes of seed XOR key minus the shift, wrapped
        // into 0 to 255. For example, a low byte of 10 with a shift of 83 gives 10 - 83 = -73,
        // then -73 + 256 = 183.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and XORed with the decoded character, so each output depends on
        // everything decoded before it at that parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so each slot is decoded at most once.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
