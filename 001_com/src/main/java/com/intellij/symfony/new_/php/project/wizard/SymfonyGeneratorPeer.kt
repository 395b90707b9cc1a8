/*
 * Builds the settings form for generating a Symfony project: project type, version, PHP
 * interpreter and a git checkbox, all bound into one SymfonyProjectGeneratorSettings. The version
 * lists start with "latest" and get the versions fetched from Composer on a background thread. The
 * panel is built once on first use and shared by buildUI and getComponent. validate demands an
 * interpreter only when the default project has none configured, and addSettingsListener reports
 * validity right away and after each interpreter change.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.platform.GeneratorPeerImpl
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.symfony.SymfonyBundle
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.UIBundle
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.addDependency.ComposerPackage
import com.jetbrains.php.composer.execution.phar.ComposerPhpInterpretersCombo
import com.jetbrains.php.composer.json.PhpComposerJsonCompletionContributor
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import javax.swing.JComponent
import javax.swing.SwingUtilities

class SymfonyGeneratorPeer : GeneratorPeerImpl<SymfonyProjectGeneratorSettings>() {
    /**
     * getSettings returns this object, and the UI bindings write into its properties, so the
     * generator reads exactly what the user picked.
     */
    private val settings = SymfonyProjectGeneratorSettings()
    /**
     * "latest" stays at index 0, and fetched versions are inserted from index 1. For example, a
     * fetch of three versions gives the model four entries with "latest" first.
     */
    private val skeletonVersions = MutableCollectionComboBoxModel(mutableListOf("latest"))
    private val demoVersions = MutableCollectionComboBoxModel(mutableListOf("latest"))
    /**
     * Interpreter lookups go through the application's default project rather than any opened
     * project.
     */
    private val defaultProject = ProjectManager.getInstance().defaultProject
    private val interpretersCombo = ComposerPhpInterpretersCombo(defaultProject)
    /**
     * Being lazy, the component is created on the first request, and buildUI and getComponent then
     * return the same instance.
     */
    private val myPanel: JComponent by lazy { getPanel() }

    init {

        //  Update versions
        val executorService = AppExecutorUtil.getAppExecutorService()
        // The fetches run off the UI thread, and each model update is posted with invokeLater
        // because Swing models must be changed on the event thread. The skeleton list is posted
        // before the demo fetch begins.
        executorService.execute {
            val skeletonPackages = PhpComposerJsonCompletionContributor.PhpComposerPackageVersionsProvider.fetchPackageVersions("symfony/skeleton")
            val sortedSkeleton = skeletonPackages.sortedWith(ComposerPackage.VERSIONS_COMPARATOR)
            SwingUtilities.invokeLater { skeletonVersions.addAll(1, sortedSkeleton) }

            val symfonyPackages = PhpComposerJsonCompletionContributor.PhpComposerPackageVersionsProvider.fetchPackageVersions("symfony/symfony-demo")
            val sortedDemo = symfonyPackages.sortedWith(ComposerPackage.VERSIONS_COMPARATOR)
            SwingUtilities.invokeLater { demoVersions.addAll(1, sortedDemo) }
        }

        logOpenEvent()
    }

    private fun getPanel(): JComponent {
        return panel {
            row(SymfonyBundle.message("project.type")) {
                // Both combo boxes write to the same settings.version, so switching the type
                // resets it to "latest" and does not keep a version picked from the other
                // package's list.
                segmentedButton(SymfonyProjectType.values().toList()) {
                    this.text = it.presentableName
                }.whenItemSelected {
                    //  Reset to latest when a new type is chosen
                    settings.version.set("latest")
                }.bind(settings.projectType)
            }

            row(SymfonyBundle.message("version")) {
                // Only one of the two combo boxes is visible, chosen by the project type: the
                // skeleton list for every type except DEMO.
                comboBox(skeletonVersions)
                    .columns(18)
                    .bindItem(settings.version)
                    .visibleIf(settings.projectType.transform {
                        it != SymfonyProjectType.DEMO
                    })
                comboBox(demoVersions)
                    .columns(18)
                    .bindItem(settings.version)
                    .visibleIf(settings.projectType.transform {
                        it == SymfonyProjectType.DEMO
                    })
            }

            // The interpreter list is read once, when the panel is built, so the interpreter row
            // appears only if none existed then. validate reads the list again on each call.
            val interpreters = PhpInterpretersManagerImpl.getInstance(defaultProject).interpreters
            row(PhpBundle.message("framework.composer.add.dependency.settings.interpreter.label")) {
                interpretersCombo.reset()
                cell(interpretersCombo)
            }.visibleIf(ComponentPredicate.fromValue(interpreters.isEmpty()))

            row {
                checkBox(UIBundle.message("label.project.wizard.new.project.git.checkbox"))
                    .bindSelected(settings.createGit)
            }
        }
    }

    override fun validate(): ValidationInfo? {
        // When interpreters are configured, validation always passes. Otherwise the result comes
        // from the combo's own check.
        return if (PhpInterpretersManagerImpl.getInstance(defaultProject).interpreters.isEmpty()) {
            interpretersCombo.validateInterpreter()
        } else {
            null
        }
    }

    override fun buildUI(settingsStep: SettingsStep) {
        settingsStep.addSettingsComponent(myPanel)
    }

    override fun getComponent(myLocationField: TextFieldWithBrowseButton, checkValid: Runnable): JComponent {
        return myPanel
    }

    override fun addSettingsListener(listener: ProjectGeneratorPeer.SettingsListener) {
        // The listener is told about validity on each combo change and once right now, so the
        // wizard's initial enabled state matches the form.
        interpretersCombo.addChangeListener { listener.stateChanged(validate() == null) }
        listener.stateChanged(validate() == null)
    }

    override fun getSettings(): SymfonyProjectGeneratorSettings = settings
}
