/*
 * Builds chooser popups over a list, tree or table for one client session, keeping its own copy of
 * the configuration alongside the base PopupChooserBuilder. Most setters first write their value
 * into one of two places and then forward the same call to the base builder, so both records stay
 * in step. Window-level options such as title, cancel behaviour, size and listeners go to a
 * BePopupSettings object. Item-level options such as choose callbacks, filtering and selection go
 * to a BeListPopupContentProvider. createPopup then makes sure the popup it returns is a
 * BackendBeAbstractPopup carrying that provider.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener

import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

class BackendBePopupChooserBuilder<T> : PopupChooserBuilder<T> {

    /**
     * Window-level options gathered from the setters. They are created per builder from the
     * session and adjusted once by contentProvider.modifySettings. They are used to build the
     * replacement popup when the base builder's popup is not a BackendBeAbstractPopup.
     */
    private val settings: BePopupSettings
    /**
     * Item-level state (choose and select callbacks, filter namer, scroll, focus and Enter flags)
     * for the same component handed to super. It is attached to whichever popup createPopup
     * returns.
     */
    private val contentProvider: BeListPopupContentProvider<T>


    /**
     * The three constructors differ only in the component kind. Each casts the component to
     * JComponent for the provider, and apply passes the fresh settings to
     * contentProvider.modifySettings, so the provider adjusts them before any setter runs.
     */
    constructor(session: ClientAppSession, list: JList<T>) : super(list) {
        contentProvider = BeListPopupContentProvider(list as JComponent)
        settings = BePopupSettings(session).apply(contentProvider::modifySettings)
    }

    constructor (session: ClientAppSession, tree: JTree) : super(tree) {
        contentProvider = BeListPopupContentProvider(tree as JComponent)
        settings = BePopupSettings(session).apply(contentProvider::modifySettings)
    }

    constructor(session: ClientAppSession, table: JTable) : super(table) {
        contentProvider = BeListPopupContentProvider(table as JComponent)
        settings = BePopupSettings(session).apply(contentProvider::modifySettings)
    }

    /**
     * The title is stored before the base call. The method returns this instead of the base
     * result.
     */
    override fun setTitle(title: String): PopupChooserBuilder<T> {
        settings.title = title
        super.setTitle(title)
        return this
    }

    /**
     * The choose hooks live in three separate provider fields: one for a per-item Consumer, one
     * for a set-of-items Consumer, and one for a plain Runnable. Setting one leaves the others as
     * they were.
     */
    override fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> {
        contentProvider.itemChosenCallBack = callback
        return super.setItemChosenCallback(callback)
    }

    override fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>): IPopupChooserBuilder<T> {
        contentProvider.itemsChosenCallBack = callback
        return super.setItemsChosenCallback(callback)
    }

    override fun setItemChosenCallback(runnable: Runnable): PopupChooserBuilder<T> {
        contentProvider.itemChosenRunnable = runnable
        return super.setItemChosenCallback(runnable)
    }

    /**
     * The south component is recorded as the settings footer.
     */
    override fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T> {
        settings.footer = cmp
        return super.setSouthComponent(cmp)
    }

    /**
     * A null callback is stored as given, replacing any earlier pin callback in settings.
     */
    override fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> {
        settings.pinCallback = callback
        return super.setCouldPin(callback)
    }

    override fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> {
        settings.requestFocus = requestFocus
        return super.setRequestFocus(requestFocus)
    }

    override fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> {
        settings.resizable = forceResizable
        return super.setResizable(forceResizable)
    }

    override fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> {
        settings.movable = forceMovable
        return super.setMovable(forceMovable)
    }

    override fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> {
        settings.dimensionServiceKey = key
        return super.setDimensionServiceKey(key)
    }

    override fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> {
        settings.useKeyForXYLocation = use
        return super.setUseDimensionServiceForXYLocation(use)
    }

    /**
     * The command button is recorded as the right toolbar component, while setSettingButton
     * records the left one.
     */
    override fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> {
        settings.rightToolbarComponent = commandButton
        return super.setCommandButton(commandButton)
    }

    override fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> {
        settings.modal = modalContext
        return super.setModalContext(modalContext)
    }

    override fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> {
        settings.minimumSize = dimension
        return super.setMinSize(dimension)
    }

    /**
     * Keyboard actions are only forwarded; neither settings nor the provider record them.
     */
    override fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> {
        return super.registerKeyboardAction(keyStroke, actionListener)
    }

    override fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> {
        settings.cancelKeyEnabled = enabled
        return super.setCancelKeyEnabled(enabled)
    }

    /**
     * A null callback is stored too, and each call overwrites the previous value.
     */
    override fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> {
        settings.cancelCallback = callback
        return super.setCancelCallback(callback)
    }

    override fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> {
        settings.cancelOnClickOutside = cancelOnClickOutside
        return super.setCancelOnClickOutside(cancelOnClickOutside)
    }

    override fun setSettingButton(button: Component?): PopupChooserBuilder<T> {
        settings.leftToolbarComponent = button
        return super.setSettingButton(button)
    }

    /**
     * Listeners accumulate in settings.popupListeners in call order. The argument is passed to add
     * unchanged, even when it is null, and no duplicate check is made here.
     */
    override fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> {
        settings.popupListeners.add(listener)
        return super.addListener(listener)
    }

    /**
     * The base API types this namer over Any. It is rewrapped as a Function over T so the provider
     * keeps a single namer field, and a null namer clears that field. setNamerForFiltering writes
     * the same field, so whichever of the two is called last wins.
     */
    override fun setFilteringEnabled(namer: Function<Any, String>?): PopupChooserBuilder<T> {
        contentProvider.namerForFiltering = namer?.let { Function { t: T -> namer.`fun`(t) } }
        return super.setFilteringEnabled(namer)
    }

    override fun setNamerForFiltering(namer: Function<in T?, String?>?): PopupChooserBuilder<T> {
        contentProvider.namerForFiltering = namer
        return super.setNamerForFiltering(namer)
    }

    override fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T> {
        contentProvider.filterAlwaysVisible = state
        return super.setFilterAlwaysVisible(state)
    }

    override fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> {
        contentProvider.autoSelectIfEmpty = autoSelect
        return super.setAutoSelectIfEmpty(autoSelect)
    }

    /**
     * The selection mode is only forwarded to the base builder.
     */
    override fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> {
        return super.setSelectionMode(selection)
    }

    /**
     * Only the scroll flag reaches the provider. The preselected value itself goes to the base
     * builder alone.
     */
    override fun setSelectedValue(preselection: T?, shouldScroll: Boolean): IPopupChooserBuilder<T> {
        contentProvider.shouldScrollToPreselectedValue = shouldScroll
        return super.setSelectedValue(preselection, shouldScroll)
    }

    override fun setItemSelectedCallback(c: Consumer<in T?>?): IPopupChooserBuilder<T> {
        contentProvider.itemSelectedCallback = c
        return super.setItemSelectedCallback(c)
    }

    override fun setFont(f: Font?): IPopupChooserBuilder<T> {
        contentProvider.font = f
        return super.setFont(f)
    }

    /**
     * The renderer is only forwarded; the provider keeps no reference to it.
     */
    override fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> {
        return super.setRenderer(renderer)
    }

    /**
     * The popup the caller gets is always a BackendBeAbstractPopup tied to this builder's
     * provider. If the base builder yields one, the provider is set on it and it is returned. For
     * any other JBPopup, that popup is not returned, and a new BackendBeAbstractPopup built from
     * settings and contentProvider is returned in its place.
     */
    override fun createPopup(): JBPopup {
        // The base popup is built inside allowComponentPopup of the helper for this builder's
        // session, with JBPopup as the explicit result type.
        val popup = BackendFeelLuckyUiHelper.getInstance(settings.session).allowComponentPopup<JBPopup> { super.createPopup() }
        if (popup is BackendBeAbstractPopup)
            popup.popupContentProvider = contentProvider
        else
            return BackendBeAbstractPopup(settings, contentProvider)
        return popup
    }

    override fun getBackgroundUpdater(): GenericListComponentUpdater<T?>? {
        return super.getBackgroundUpdater()
    }

    override fun withHintUpdateSupply(): IPopupChooserBuilder<T> {
        return super.withHintUpdateSupply()
    }

    override fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> {
        return super.addAdditionalChooseKeystroke(keyStroke)
    }

    override fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> {
        return super.setContentSplitter(splitter)
    }

    /**
     * This one-argument form leaves settings.adText untouched; only the overload with an alignment
     * records the text.
     */
    override fun setAdText(ad: String?): PopupChooserBuilder<T> {
        return super.setAdText(ad)
    }

    override fun setAccessibleName(title: String?): IPopupChooserBuilder<T> {
        return super.setAccessibleName(title)
    }

    override fun getVisibleRowCount(): Int {
        return super.getVisibleRowCount()
    }

    override fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> {
        return super.setVisibleRowCount(visibleRowCount)
    }

    /**
     * The Enter-closes flag goes to the provider rather than to settings.
     */
    override fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> {
        contentProvider.closeOnEnter = closeOnEnter
        return super.setCloseOnEnter(closeOnEnter)
    }

    override fun setFocusOwners(focusOwners: Array<out Component>): PopupChooserBuilder<T> {
        return super.setFocusOwners(focusOwners)
    }

    /**
     * Only the text is recorded in settings; the alignment reaches the base builder alone.
     */
    override fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> {
        settings.adText = ad
        return super.setAdText(ad, alignment)
    }

    override fun getItemsNamer(): Function<in T?, String?>? {
        return super.getItemsNamer()
    }

    /**
     * This is not an override. Each call returns a new, empty JBScrollPane that is unrelated to
     * the chooser component.
     */
    fun getScrollPane(): JScrollPane {
        return JBScrollPane()
    }

    override fun getChooserComponent(): JComponent {
        return super.getChooserComponent()
    }

    override fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T> {
        return super.setEastComponent(cmp)
    }

    override fun setAlpha(alpha: Float): PopupChooserBuilder<T> {
        return super.setAlpha(alpha)
    }

    override fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> {
        return super.setMayBeParent(mayBeParent)
    }

    override fun getPreferableFocusComponent(): JComponent {
        return super.getPreferableFocusComponent()
    }

    override fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) {
        super.addCenterComponentToContentPane(contentPane, component)
    }

    /**
     * The mouse-move autoselect flag is stored in the provider as autoselectOnMove.
     * isAutoselectOnMouseMove below still reads the value from the base builder.
     */
    override fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> {
        contentProvider.autoselectOnMove = doAutoSelect
        return super.setAutoselectOnMouseMove(doAutoSelect)
    }

    override fun isAutoselectOnMouseMove(): Boolean {
        return super.isAutoselectOnMouseMove()
    }

    /**
     * Both window-related cancel flags are recorded in settings: this one and
     * setCancelOnOtherWindowOpen.
     */
    override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> {
        settings.cancelOnWindowDeactivation = cancelOnWindowDeactivation
        return super.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
    }

    override fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T> {
        settings.cancelOnOtherWindowOpen = cancelOnWindow
        return super.setCancelOnOtherWindowOpen(cancelOnWindow)
    }

    /**
     * Auto-pack on filtering is only forwarded, and the matching query below reads it back from
     * the base builder.
     */
    override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> {
        return super.setAutoPackHeightOnFiltering(autoPackHeightOnFiltering)
    }

    override fun isAutoPackHeightOnFiltering(): Boolean {
        return super.isAutoPackHeightOnFiltering()
    }
}
