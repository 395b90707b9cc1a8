/*
 * Rebuilds an action's registration model on every property change event and fires it through the
 * actions model's registerActions signal.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.AsyncActionsModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

class ActionModelChangeListener internal constructor(
  private val host: BackendActionsRegistrationHost,
  private val action: AnAction,
  private val options: BackendActionConverter.Options,
  private val actionsModel: AsyncActionsModel
) : PropertyChangeListener {
  override fun propertyChange(evt: PropertyChangeEvent) {
    // The event's contents are ignored; a null model fires nothing, otherwise a one-element list
    // is sent.
    host.converter.createModel(action, options)?.let { model ->
      actionsModel.registerActions.fire(arrayListOf(model))
    }
  }
}
