/*
 * On project startup, subscribes to PHP language-level changes and shows or hides the Symfony live
 * templates whenever the level changes. They are shown only when the new level is at least PHP 8.0
 * and isSymfonyInstalled accepts SYMFONY_MINIMUM_VERSION for this project.
 */
package com.intellij.symfony.liveTemplates

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.config.PhpProjectSharedConfiguration

class SymfonyLiveTemplateStartupActivity: ProjectActivity {
    override suspend fun execute(project: Project) {
        project
            .messageBus
            .connect()
            .subscribe(
                PhpProjectSharedConfiguration.StateChangedListener.LANGUAGE_LEVEL_CHANGED_TOPIC,
                object : PhpProjectSharedConfiguration.StateChangedListener {
                    // Other configuration changes are ignored, and nothing is computed at startup
                    // itself, so visibility updates only when the language level changes.
                    override fun stateChanged() {}

                    override fun languageLevelChanged(newLanguageLevel: PhpLanguageLevel) {
                        changeSymfonyLiveTemplatesVisibility(
                            newLanguageLevel.isAtLeast(PhpLanguageLevel.PHP800)
                                    && isSymfonyInstalled(project, SYMFONY_MINIMUM_VERSION)
                        )
                    }
                }
            )
    }
}
