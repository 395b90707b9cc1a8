// Stand-in for the platform's BooleanCommitOption: a check box of the commit dialog bound to a setting, with a link
// beside it (a plain Swing check box and button).
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.reflect.KMutableProperty0

open class BooleanCommitOption(text: String, private val property: KMutableProperty0<Boolean>) : RefreshableOnComponent {
  val checkBox = JCheckBox(text)
  private val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(checkBox) }

  override fun getComponent(): JComponent = panel

  override fun saveState() = property.set(checkBox.isSelected)

  override fun restoreState() {
    checkBox.isSelected = property.get()
  }

  companion object {
    /** The option with a link after it that runs the callback (given the link and no data). */
    @JvmStatic
    fun createLink(project: Project, checkinHandler: CheckinHandler, disableWhenDumb: Boolean, text: String,
                   property: KMutableProperty0<Boolean>, linkText: String,
                   linkCallback: (JComponent, Any?) -> Unit): BooleanCommitOption {
      val option = BooleanCommitOption(text, property)
      val link = JButton(linkText)
      link.addActionListener { linkCallback(link, null) }
      option.panel.add(link)
      return option
    }
  }
}
