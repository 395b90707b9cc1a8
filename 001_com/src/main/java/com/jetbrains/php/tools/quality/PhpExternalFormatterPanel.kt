/*
 * Builds the settings section where the user picks one external formatter (PHP_CBF, PHP_CS_FIXER,
 * LARAVEL_PINT or none) from a group of radio buttons. Selecting a button validates that tool's
 * selected configuration and shows any problem in an error label. When the built-in formatter
 * advanced setting is off, a hint with a link offers to switch it on. isModified, apply and reset
 * keep the buttons in sync with QualityToolsExternalFormatterConfiguration. The companion's
 * getConfiguration and validateConfiguration read that same stored choice for callers outside the
 * panel, such as the commit handler.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.selected
import com.intellij.util.ui.UIUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration.ExternalFormatter
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfigurableForm
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfiguration
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintProjectConfiguration
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfigurableForm
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerProjectConfiguration
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurableForm
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration
import com.jetbrains.php.tools.quality.phpcs.PhpCSProjectConfiguration
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

/**
 * File-level logger shared by the panel and its companion, used to record
 * QualityToolValidationException messages.
 */
private val LOG = Logger.getInstance(PhpExternalFormatterPanel::class.java)

internal class PhpExternalFormatterPanel(val project: Project) : JPanel() {
  // Assigned while mainPanel is built by the UI DSL, so reading these before that point throws.
  private lateinit var myPhpCSBfButton: JBRadioButton
  private lateinit var myPhpCSFixerButton: JBRadioButton
  private lateinit var myLaravelPintButton: JBRadioButton
  private lateinit var myNoFormatterButton: JBRadioButton
  // Created inside validationPanel and infoPanel; the button listeners show, hide and rewrite
  // them.
  lateinit var myErrorLabel: JLabel
  lateinit var myInfoLabel: JLabel
  lateinit var link: Cell<ActionLink>

  // Declared before mainPanel because mainPanel embeds it as a cell. Property initializers run in
  // declaration order, so placing it below mainPanel would embed an uninitialized value.
  private val validationPanel = panel {
    row {
      myErrorLabel = label("").visible(false).component
    }
  }

  private val infoPanel = panel {
    row {
      myInfoLabel = label("").visible(false).component
      val s = PhpBundle.message("link.label.builtin.formatter")
      // Clicking the link turns on the built-in formatter advanced setting, then hides both the
      // hint and the link itself, since the hint no longer applies.
      link = link(s) {
        AdvancedSettings.setBoolean("php.use.internal.formatter", true)
        myInfoLabel.isVisible = false
        link.visible(false)
      }
      // The label starts hidden, so the link also starts hidden until a button listener reveals
      // both.
      link.visible(myInfoLabel.isVisible)
    }
  }

  // All four buttons share one buttonsGroup, so at most one is selected. Only the no-formatter
  // button is configured with visible set to false, which hides the validation and info panels
  // when it is chosen.
  var mainPanel = panel {
    buttonsGroup {
      row {
        val s = PhpBundle.message("external.formatter.phpcbf")
        myPhpCSBfButton = radioButton(s).component
        configure(myPhpCSBfButton, true)
      }
      row {
        val s = PhpBundle.message("external.formatter.phpcsfixer")
        myPhpCSFixerButton = radioButton(s).component
        configure(myPhpCSFixerButton, true)
      }
      row {
        val s = PhpBundle.message("quality.tool.laravel.pint")
        myLaravelPintButton = radioButton(s).component
        configure(myLaravelPintButton, true)
      }
      row {
        val s = PhpBundle.message("no.external.formatter")
        myNoFormatterButton = radioButton(s).component
        configure(myNoFormatterButton, false)
      }
    }
    row {
      cell(validationPanel)
    }
    row {
      cell(infoPanel)
    }
  }

  // With onInit the title comes from the stored setting; otherwise it comes from the current
  // buttons. An empty string means no formatter is chosen, and validateConfiguration uses that to
  // skip the error message.
  private fun getSelectedFormatterTitle(onInit: Boolean): String {
    if (onInit) {
      val externalFormatter: ExternalFormatter =
        QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter()
      return when (externalFormatter) {
        ExternalFormatter.PHP_CBF -> PhpBundle.message("external.formatter.phpcbf")
        ExternalFormatter.PHP_CS_FIXER -> PhpBundle.message("external.formatter.phpcsfixer")
        ExternalFormatter.LARAVEL_PINT -> PhpBundle.message("quality.tool.laravel.pint")
        else -> ""
      }
    }
    else {
      return when {
        myPhpCSBfButton.isSelected -> PhpBundle.message("external.formatter.phpcbf")
        myPhpCSFixerButton.isSelected -> PhpBundle.message("external.formatter.phpcsfixer")
        myLaravelPintButton.isSelected -> PhpBundle.message("quality.tool.laravel.pint")
        else -> ""
      }
    }
  }

  // Falls through to NO when none of the three tool buttons is selected, which includes the case
  // where the explicit no-formatter button is selected.
  private fun getFormatter(): ExternalFormatter {
    return when {
      myPhpCSBfButton.isSelected -> ExternalFormatter.PHP_CBF
      myPhpCSFixerButton.isSelected -> ExternalFormatter.PHP_CS_FIXER
      myLaravelPintButton.isSelected -> ExternalFormatter.LARAVEL_PINT
      else -> ExternalFormatter.NO
    }
  }

  init {
    // Each time the panel is added to a displayed hierarchy, the stored choice is validated on the
    // event thread. This way the error label reflects the saved configuration before the user
    // changes anything.
    mainPanel.addAncestorListener(object : AncestorListener {
      override fun ancestorAdded(event: AncestorEvent?) {
        ApplicationManager.getApplication().invokeAndWait { validateConfiguration(true, project) }
      }

      override fun ancestorRemoved(event: AncestorEvent?) {}
      override fun ancestorMoved(event: AncestorEvent?) {}
    })
  }

  // Wraps mainPanel in a titled group; each call builds a new wrapper around the same mainPanel
  // instance.
  fun getPanel(): DialogPanel {
    return panel {
      group(PhpBundle.message("php.external.formatter.title")) {
        row {
          cell(mainPanel).align(AlignX.FILL)
        }
      }
    }
  }

  val Cell<JBRadioButton>.selected: ComponentPredicate
    get() = component.selected

  private fun configure(button: JBRadioButton, visible: Boolean) {
    // First listener: on selection, it clears the previous error and queues validation with
    // invokeLater, so validation runs after the click has been processed.
    button.addActionListener {
      if (button.isSelected) {
        validationPanel.isVisible = visible
        myErrorLabel.text = ""
        myErrorLabel.isVisible = false
        ApplicationManager.getApplication().invokeLater { validateConfiguration(false, project) }
      }
    }
    // Second listener: the after-formatting hint appears only while the built-in formatter setting
    // is off. Once the link enables that setting, later selections no longer show the hint.
    button.addActionListener {
      if (button.isSelected && !AdvancedSettings.getBoolean("php.use.internal.formatter")) {
        infoPanel.isVisible = visible
        myInfoLabel.setText(PhpBundle.message("external.formatter.after"))
        myInfoLabel.setIcon(UIUtil.getBalloonInformationIcon())
        link.visible(true)
        myInfoLabel.isVisible = true
      }
    }
  }


  // With onInit the lookup uses the stored setting; otherwise the configuration comes from the
  // tool whose button is selected. A QualityToolValidationException is logged and turned into
  // null, and the no-formatter selection also gives null.
  private fun getConfiguration(onInit: Boolean, project: Project): QualityToolConfiguration? {
    try {
      if (onInit) {
        return getConfiguration(project)
      }
      else if (myPhpCSBfButton.isSelected) {
        return PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
      }
      else if (myPhpCSFixerButton.isSelected) {
        return PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
      }
      else if (myLaravelPintButton.isSelected) {
        return LaravelPintProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
      }
    }
    catch (e: QualityToolValidationException) {
      LOG.warn(e.message)
    }
    return null
  }

  // Example: with PHP_CS_FIXER chosen but no configuration found, the label shows the empty-path
  // message naming that tool. With no formatter chosen, nothing is shown.
  fun validateConfiguration(onInit: Boolean, project: Project) {
    val configuration = getConfiguration(onInit, project)

    if (configuration == null) {
      val formatter = getSelectedFormatterTitle(onInit)
      if (formatter.isEmpty()) return
      val message = PhpBundle.message("quality.tool.empty.path.phpcs", formatter)
      QualityToolConfigurableForm.updateValidationLabel(Pair.create(false, message), myErrorLabel, mainPanel)
      return
    }
    // A configuration type without a matching form leaves the label unchanged.
    val form = getConfigurableForm(project, configuration) ?: return

    // The label first shows the result for the main tool path.
    val mainValidate = form.validateConfiguration(configuration.toolPath, mainPanel)
    QualityToolConfigurableForm.updateValidationLabel(mainValidate, myErrorLabel, mainPanel)

    // do not update label if phpcsfixer is selected as main tool
    if (configuration is PhpCSConfiguration) {
      // For PhpCS the beautifier path is checked too, and its result is shown only if it failed
      // with a non-empty message. For example, a valid phpcs path with a missing phpcbf path shows
      // the phpcbf error.
      val phpcbf = form.validateConfiguration(configuration.phpCodeBeautifierPath, mainPanel)
      QualityToolConfigurableForm.updateValidationLabel(if (!phpcbf.first && !StringUtil.isEmpty(phpcbf.second)) phpcbf else mainValidate,
                                                        myErrorLabel, mainPanel)
    }
  }

  fun isModified(project: Project): Boolean {
    // Compares the stored formatter with the one implied by the current button selection.
    return QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter() != getFormatter()
  }

  fun apply(project: Project) {
    // Writes the formatter implied by the buttons back to the project configuration.
    QualityToolsExternalFormatterConfiguration.getInstance(project).setExternalFormatter(getFormatter())
  }

  fun reset(project: Project) {
    val externalFormatter = QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter()
    // Selecting one button in the group clears the others. Any stored value other than the three
    // tools selects the no-formatter button.
    when (externalFormatter) {
      ExternalFormatter.PHP_CBF -> myPhpCSBfButton.isSelected = true
      ExternalFormatter.PHP_CS_FIXER -> myPhpCSFixerButton.isSelected = true
      ExternalFormatter.LARAVEL_PINT -> myLaravelPintButton.isSelected = true
      else -> myNoFormatterButton.isSelected = true
    }
  }

  companion object {
    /**
     * Maps a configuration to its settings form by runtime type; null or any other type yields
     * null.
     */
    fun getConfigurableForm(project: Project, configuration: QualityToolConfiguration?): QualityToolConfigurableForm<out QualityToolConfiguration>? {
      return when (configuration) {
        is PhpCSConfiguration -> PhpCSConfigurableForm(project, configuration)
        is PhpCSFixerConfiguration -> PhpCSFixerConfigurableForm(project, configuration)
        is LaravelPintConfiguration -> LaravelPintConfigurableForm(project, configuration)
        else -> null
      }
    }

    /**
     * Reads the stored formatter rather than the panel's buttons, so it reflects only applied
     * settings; NO gives null.
     */
    fun getConfiguration(project: Project): QualityToolConfiguration? {
      val externalFormatter: ExternalFormatter = QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter()

      return when (externalFormatter) {
        ExternalFormatter.PHP_CBF -> PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
        ExternalFormatter.PHP_CS_FIXER -> PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
        ExternalFormatter.LARAVEL_PINT -> LaravelPintProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
        else -> null
      }
    }

    /**
     * Returns the configuration only if its tool path passes the form's validation, so a non-null
     * result means the stored formatter is usable. A missing configuration, a missing form, a
     * failed check or a QualityToolValidationException all give null. The commit handler uses this
     * result both to decide whether to run and to get the timeout.
     */
    fun validateConfiguration(project: Project): QualityToolConfiguration? {
      try {
        val configuration = getConfiguration(project) ?: return null
        val form: QualityToolConfigurableForm<out QualityToolConfiguration?> = getConfigurableForm(project, configuration) ?: return null
        return if (form.validateConfiguration(configuration.toolPath).first) configuration else null
      }
      catch (e: QualityToolValidationException) {
        LOG.warn(e.message)
        return null
      }
    }
  }
}
