/*
 * Implements a tool window for one client project session: anchor, side-tool flag, close rule,
 * visibility state and stripe title are read from a BeToolWindow model, while availability, icon,
 * content and actions are kept locally. Setup is lazy: init runs the factory's availability check,
 * its init and a long-running manage coroutine, and the factory's content is created on the first
 * getContentManager call. Show, hide, activate and remove go to the project's
 * BackendServerToolWindowManager under the session's client id. Many setters do nothing and
 * several getters return fixed values. Whenever BackendToolWindowHost.hostOverrides() is non-null,
 * the one-time guards, factory calls and local state updates are skipped.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.launch

// Tool window of one client project session, backed by the BeToolWindow model.
class BackendToolWindow(
  private val _id: String,
  val session: ClientProjectSession,
  private val _model: BeToolWindow,
  internal val toolWindowFactory: ToolWindowFactory?,
  private val lifetime: Lifetime
) : ToolWindowEx {
  /**
   * Owns the content manager through the init block below; isDisposed reads it, and the manage
   * coroutine started in init is cancelled when it is disposed.
   */
  private val _disposable: Disposable = Disposer.newDisposable()
  private val _contentManager = BackendContentManager(this)
  private val _decorator = BackendToolwindowHeaderDecorator(this)

  private var _available = true
  private var _icon: Icon? = null
  private var _iconModel: IconModel? = null
  /**
   * This flag and _contentCreated only change when hostOverrides() is null; with overrides they
   * stay false.
   */
  private var _initialized = false
  private var _contentCreated = false

  /**
   * Returned, together with _icon, by getDecoration.
   */
  private var additionalGearActions: ActionGroup? = null
  internal var titleActions: List<AnAction>? = null
  /**
   * setTabActions replaces its whole contents.
   */
  internal val westActionGroup: DefaultActionGroup = DefaultActionGroup()

  /**
   * Kotlin runs property initializers and init blocks in declaration order, so _contentManager and
   * _decorator already exist here; component is the content manager's component, which is added to
   * the decorator.
   */
  init {
    Disposer.register(_disposable, _contentManager)
    _decorator.add(component)
  }

  /**
   * The cast throws ClassCastException if the project's manager is of any other type.
   */
  internal val toolWindowManager: BackendServerToolWindowManager
    get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

  internal fun init() {
    // A non-null host value skips both the one-time guard and the factory setup.
    val overrides = BackendToolWindowHost.hostOverrides()
    if (overrides == null) {
      if (_initialized) return
      _initialized = true
    }

    if (overrides != null) return
    // Without a factory nothing else happens, but _initialized is already true, so later calls
    // return early.
    val ourFactory = toolWindowFactory ?: return
    ClientId.withClientId(session.clientId) {
      setAvailable(ourFactory.shouldBeAvailable(project))
      ourFactory.init(this)
      // The job runs in the lifetime's coroutine scope and is also tied to the disposable, so it
      // stops on whichever ends first.
      val job = lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
        ourFactory.manage(this@BackendToolWindow, toolWindowManager)
      }
      job.cancelOnDispose(disposable)
    }
  }

  /**
   * Called from getContentManager, so any read of contentManager, including getEmptyText and
   * getTitle, can create the factory content.
   */
  internal fun createContentIfNeeded() {
    val overrides = BackendToolWindowHost.hostOverrides()
    if (overrides == null) {
      if (_contentCreated) return
      _contentCreated = true
    }
    if (overrides != null) return
    val ourFactory = toolWindowFactory ?: return
    ClientId.withClientId(session.clientId) { ourFactory.createToolWindowContent(project, this) }
  }

  override fun getId(): String {
    return _id
  }

  override fun getDisposable(): Disposable {
    return _disposable
  }

  override fun getProject(): Project {
    return session.project
  }

  override fun isDisposed(): Boolean {
    return Disposer.isDisposed(_disposable)
  }

  public override fun getComponent(): JComponent {
    return _contentManager.getComponent()
  }

  override fun getContentManager(): ContentManager {
    createContentIfNeeded()
    return _contentManager
  }

  /**
   * Unlike getContentManager, this never creates content; it returns null only when there are no
   * overrides and the content has not been created yet.
   */
  override fun getContentManagerIfCreated(): ContentManager? {
    if (BackendToolWindowHost.hostOverrides() == null && !_contentCreated) return null
    return _contentManager
  }

  override fun getDecorator(): InternalDecorator {
    return _decorator
  }

  override fun getDecoration(): ToolWindowEx.ToolWindowDecoration {
    return ToolWindowEx.ToolWindowDecoration(_icon, additionalGearActions)
  }

  public override fun getEmptyText(): StatusText? {
    // Reading contentManager may create content, and the cast assumes its component implements
    // ComponentWithEmptyText.
    return (contentManager.component as ComponentWithEmptyText).getEmptyText()
  }

  override fun getAnchor(): ToolWindowAnchor {
    return _model.getPosition().toIdeaAnchor()
  }

  /**
   * The anchor comes only from the model, so this request and its onDone are ignored.
   */
  override fun setAnchor(anchor: ToolWindowAnchor, onDone: Runnable?) {
  }

  override fun canCloseContents(): Boolean {
    return _model.getCanCloseContents()
  }

  override fun isSplitMode(): Boolean {
    return _model.getSideTool()
  }

  override fun setSplitMode(split: Boolean, onDone: Runnable?) {
  }

  /**
   * Returns at once without waiting for content or setup.
   */
  override fun getReady(requestor: Any): ActionCallback {
    return ActionCallback.DONE
  }

  override fun isVisible(): Boolean {
    // A missing state counts as Hidden; any other state counts as visible.
    return _model.getState().valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
  }

  /**
   * With overrides this is the same as isVisible; without them, a hidden window gives false and a
   * visible one asks the manager whether it is the active window.
   */
  override fun isActive(): Boolean {
    val overrides = BackendToolWindowHost.hostOverrides()
    val isActive = isVisible
    if (overrides != null) return isActive
    if (!isActive) return false
    return ClientId.withClientId(session.clientId) {
      return@withClientId toolWindowManager.isActiveToolWindow(id)
    }
  }

  override fun activate(onDone: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    ClientId.withClientId(session.clientId) {
      (toolWindowManager as ToolWindowManagerImpl).activateToolWindow(id, onDone, autoFocusContents)
    }
  }

  override fun show(onDone: Runnable?) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.showToolWindow(id)
    }
    // onDone is queued with invokeLater after the manager call returns, not when showing actually
    // completes.
    callLater(onDone)
  }

  override fun hide(onDone: Runnable?) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.hideToolWindow(id, false)
    }
    callLater(onDone)
  }

  override fun remove() {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.unregisterToolWindow(id)
    }
  }

  /**
   * Auto-hide, type and internal type are fixed; their setters ignore requests.
   */
  override fun isAutoHide(): Boolean {
    return false
  }

  public override fun setAutoHide(value: Boolean) {
  }

  override fun getType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun setType(type: ToolWindowType, onDone: Runnable?) {
  }

  override fun getInternalType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun getIcon(): Icon? {
    return _icon
  }

  /**
   * With overrides, _icon is not updated, but the cached model is still cleared.
   */
  override fun setIcon(icon: Icon) {
    if (BackendToolWindowHost.hostOverrides() == null) {
      if (icon == _icon) return
      _icon = icon
    }
    _iconModel = null
  }

  /**
   * Converted lazily and cached. For example, setIcon(a) clears the cache, the next read converts
   * a, and later reads reuse that model until setIcon is given a different icon. With overrides,
   * it returns whatever is cached without converting.
   */
  val iconModel: IconModel?
    get() {
      if (BackendToolWindowHost.hostOverrides() != null || _iconModel != null) return _iconModel
      if (_icon != null) _iconModel = _icon!!.toModel()

      return _iconModel
    }

  public override fun getTitle(): String? {
    if (BackendToolWindowHost.hostOverrides() != null) return null
    // Gives the display name of the selected content, or null when nothing is selected.
    return contentManager.selectedContent?.displayName
  }

  public override fun setTitle(title: String?) {
  }

  override fun getStripeTitle(): String {
    return _model.title.text.value
  }

  override fun getStripeTitleProvider(): Supplier<String> {
    // The supplier reads stripeTitle on every call, so it follows later changes in the model
    // title.
    return Supplier { stripeTitle }
  }

  public override fun setStripeTitle(title: String) {
  }

  override fun setStripeTitleProvider(title: Supplier<String>) {
  }

  public override fun isAvailable(): Boolean {
    return this._available
  }

  override fun setAvailable(value: Boolean) {
    setAvailable(value, null)
  }

  public override fun setAvailable(value: Boolean, onDone: Runnable?) {
    // For example, setAvailable(false) on an available window clears the flag and hides the
    // window, but setAvailable(true) does not show it again; repeating the current value changes
    // nothing. onDone is queued in every case.
    if (BackendToolWindowHost.hostOverrides() == null && _available != value) {
      _available = value
      if (!value) toolWindowManager.hideToolWindow(id, false)
    }
    callLater(onDone)
  }

  override fun setContentUiType(type: ToolWindowContentUiType, onDone: Runnable?) {}

  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {}

  override fun getContentUiType(): ToolWindowContentUiType {
    // Always tabbed; both content UI type setters ignore requests.
    return ToolWindowContentUiType.TABBED
  }

  override fun installWatcher(contentManager: ContentManager) {
    ContentManagerWatcher.watchContentManager(this, contentManager)
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    _contentManager.addContentManagerListener(listener)
  }

  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
  }

  public override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
  }

  public override fun isShowStripeButton(): Boolean {
    if (BackendToolWindowHost.hostOverrides() != null) return true
    // If the manager has no host tool window for this id, the stripe button counts as shown.
    val stripeButton = toolWindowManager.getHostToolWindow(id) ?: return true
    return stripeButton.isShowStripeButton
  }

  override fun setShowStripeButton(value: Boolean) {
  }

  override fun showContentPopup(inputEvent: InputEvent) {
  }

  public override fun setTitleActions(actions: List<AnAction>) {
    titleActions = actions
  }

  override fun stretchWidth(value: Int) {
  }

  override fun stretchHeight(value: Int) {
  }

  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
    this.additionalGearActions = additionalGearActions
  }

  override fun setTabActions(vararg actions: AnAction) {
    // Clears the group before adding, so each call replaces the previous tab actions.
    westActionGroup.removeAll()
    westActionGroup.addAll(*actions)
  }

  public override fun setTabDoubleClickActions(actions: List<AnAction>) {
  }

  private fun callLater(onDone: Runnable?) {
    // A null onDone is skipped; otherwise it runs later on the event thread, never synchronously.
    if (onDone != null) ApplicationManager.getApplication().invokeLater(onDone)
  }

}
